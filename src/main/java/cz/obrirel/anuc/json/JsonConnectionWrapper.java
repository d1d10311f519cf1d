/*
 * Serializes a JSON object or a map to a JSON string and passes it to the string upload wrapper
 * with the application/json content type.
 */
package cz.obrirel.anuc.json;

import cz.obrirel.anuc.connectionwrapper.StringDataUploadConnectionWrapper;
import cz.obrirel.anuc.exceptions.AnucDataException;

import java.util.HashMap;

import org.json.JSONObject;

public class JsonConnectionWrapper extends StringDataUploadConnectionWrapper{
    private static final String CONTENT_TYPE = "application/json";
    private String mData;

    public JsonConnectionWrapper(JSONObject data) throws AnucDataException{
    	super(data.toString(),CONTENT_TYPE);

    }

    public JsonConnectionWrapper(HashMap<String, Object> data) throws AnucDataException{
        // The map is wrapped in a JSONObject first, so its values are converted by org.json rules
        // before being turned into text.
        super(new JSONObject(data).toString(),CONTENT_TYPE);
    }
}
