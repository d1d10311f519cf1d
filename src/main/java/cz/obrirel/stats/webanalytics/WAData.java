package cz.obrirel.stats.webanalytics;

import cz.obrirel.stats.SznBaseEvent;
import cz.obrirel.stats.utils.Data;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts event parameters into a string map or into JSON for requests. The JSON path is chosen
 * per event: typed output keeps native values and turns collections and arrays into JSON arrays.
 * Otherwise every value is stringified, except JSONObject values when the event allows them.
 */
public class WAData extends HashMap<String, String> {
  /**
   * A null input gives an empty map. Null entry values stay null rather than becoming the text
   * "null".
   */
  public static WAData convertData(Data data) {
    WAData waData = new WAData();
    if (data == null)
      return waData;
    Set<Map.Entry<String, Object>> values = data.entrySet();
    for (Map.Entry<String, Object> entry : values) {
      String value = null;
      if (entry.getValue() != null)
        value = entry.getValue().toString();
      waData.put(entry.getKey(), value);
    }
    return waData;
  }

  private static JSONObject getJsonData(Data data, boolean allowJsonObjectParams) throws JSONException {
    JSONObject json_data = new JSONObject();

    if (data != null) {
      Set<Map.Entry<String, Object>> values = data.entrySet();
      for (Map.Entry<String, Object> entry : values) {
        if ((allowJsonObjectParams) && (entry.getValue() instanceof JSONObject))
          json_data.put(entry.getKey(), entry.getValue());
        else
          json_data.put(entry.getKey(), String.valueOf(entry.getValue()));
      }
    }
    return json_data;
  }

  static JSONObject getJsonData(SznBaseEvent e) throws JSONException {
    Data data = e.getParams();
    // Unlike the string path, the typed path iterates data directly, so the event must supply
    // non-null params there.
    if(e.isTypedJsonOutput())
      return getTypedJsonData(data);
    else
      return getJsonData(data, e.isAllowJSONObjectParams());
  }

  private static JSONObject getTypedJsonData(Data data) throws JSONException {
    JSONObject json_data = new JSONObject();
    for(Map.Entry<String, Object> entry : data.entrySet()) {
      String key = entry.getKey();
      Object value = entry.getValue();
      if(value instanceof Collection<?>) {
        Collection<?> collectionValue = (Collection<?>)value;
        JSONArray result = new JSONArray();
        for(Object obj : collectionValue)
          result.put(obj);
        json_data.put(key, result);
      } else if(value instanceof Object[]) {
        JSONArray result = new JSONArray();
        for(Object obj : (Object[])value)
          result.put(obj);
        json_data.put(key, result);
      } else if(value == null) {
        // JSONObject.NULL is needed because org.json would drop a key whose value is plain null.
        json_data.put(key, JSONObject.NULL);
      } else {
        json_data.put(key, value);
      }
    }
    return json_data;
  }

}
