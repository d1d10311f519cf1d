/*
 * Holds the parsed JSON root, which is a struct, an array, a plain value or null.
 */
package cz.obrirel.anuc.json;

import cz.obrirel.anuc.ResponseData;

public class JsonResponseData extends ResponseData {
	
	public final Object data;
	
	public JsonResponseData(Object data) {
		this.data = data;
	}

}
