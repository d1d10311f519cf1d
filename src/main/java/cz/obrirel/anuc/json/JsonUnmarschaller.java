/*
 * Reads the whole response body as text and parses its first JSON value. Objects and arrays are
 * wrapped in the library's struct and array types, and the result is returned as JsonResponseData.
 * Requests send an Accept header of application/json, and responses are accepted only when their
 * content type equals that exact string.
 */
package cz.obrirel.anuc.json;

import cz.obrirel.anuc.JsonAnucArray;
import cz.obrirel.anuc.JsonAnucStruct;
import cz.obrirel.anuc.ResponseData;
import cz.obrirel.anuc.exceptions.AnucDataException;
import cz.obrirel.anuc.unmarschaller.AbstractDataUnmarschaller;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonUnmarschaller extends AbstractDataUnmarschaller{
	public static final String CONTENT_TYPE = "application/json";
  
	@Override
	public void fillRequestHeaders(Map<String, String> headers, Map<String, String> params) {
		headers.put("Accept", CONTENT_TYPE);	
	}
	
	@Override
	public boolean checkContentType(String contentType) {
		// Exact comparison, so a value such as "application/json; charset=utf-8" or a null content
		// type returns false.
		return CONTENT_TYPE.equals(contentType);
	}
	
	@Override
	public ResponseData unmarschallData(InputStream data,String contentType) throws AnucDataException, IOException {
		Object rootObject;
		String stringData=stringFromInputStream(data);
	    // An empty body gives JsonResponseData with null data instead of a parse error.
	    if(!stringData.isEmpty()){
		    JSONTokener tokener=new JSONTokener(stringData);
		    try {
				// nextValue reads only the first JSON value, and any text after it is not
				// examined.
				rootObject=tokener.nextValue();
			} catch (JSONException e) {
				throw new AnucDataException("Error unmarshalling json data",e);
			}
	    }else{
	    	rootObject=null;
	    }
	    
	    if(rootObject instanceof JSONObject){
	    	JsonAnucStruct st=JsonAnucStruct.fromJsonObject((JSONObject) rootObject);
	    	return new JsonResponseData(st);
	    }else if(rootObject instanceof JSONArray){
	    	JsonAnucArray st=JsonAnucArray.fromJsonArray((JSONArray) rootObject);
	    	return new JsonResponseData(st);
	    }else{
	    	// Numbers, strings, booleans and JSONObject.NULL are passed through unchanged.
	    	return new JsonResponseData(rootObject);
	    }
		
	}
}
