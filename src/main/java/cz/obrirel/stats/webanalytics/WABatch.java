/*
 * Groups stored analytics actions that share one header into a single upload, and tracks their
 * byte size so the batch stays under a fixed limit. Callers check canPutAction before each
 * putAction. toJson then merges the header object with a gsid_cookie value and an actions array,
 * and delete removes the batch's request rows by id once the upload has succeeded.
 */
package cz.obrirel.stats.webanalytics;

import android.content.Context;

import cz.telsavan.database.SimpleDatabase;

import java.net.HttpCookie;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WABatch {

  private static final int BATCH_SIZE_LIMIT = 500 * 1000; // 500 KB
  private static final Object lock = new Object();

  public String header;
  public String gsid;
  public int actionSize = 0;
  public long createTimestamp;
  /**
   * Keyed by request row id. Insertion order sets the order of the JSON actions array, and the
   * keys are the ids that delete removes.
   */
  private LinkedHashMap<String, String> actionsMap = new LinkedHashMap<String, String>();

  //------------------------------------------------------------
  //  Public methods.
  //------------------------------------------------------------
  public void putAction(String id, String action) {
    this.actionsMap.put(id, action);
    // Update actionSize
    this.actionSize += action.getBytes().length;
  }

  public boolean canPutAction(String action) {
    int headerSize = (this.header == null ? 0 : this.header.getBytes().length);
    // The comparison is strict, so a total of exactly 500,000 bytes is refused. Sizes use the
    // platform default charset.
    return (headerSize + this.actionSize + action.getBytes().length <
      BATCH_SIZE_LIMIT);
  }

  public int getActionCount() {
    return this.actionsMap.size();
  }

  private boolean isExpired() {
    long diff = Calendar.getInstance().getTimeInMillis() - this.createTimestamp;
    return (diff < 0 || diff > WAConfig.SEND_EXPIRATION);
  }

  public void setGsid(String gsid) {
    this.gsid = gsid;
  }


  public String toJson() {
    try {
      JSONObject json = new JSONObject(this.header);
      String gsid = this.gsid;
      if(gsid != null && !gsid.isEmpty()) {
        // Only the first cookie's value is kept, so a stored "sid=abc; Path=/" contributes just
        // "abc".
        HttpCookie cookie = HttpCookie.parse(this.gsid).get(0);
        if(cookie != null)
          gsid = cookie.getValue();
      }
      // In org.json, putting a null value removes the key, so a missing gsid leaves the field out.
      json.put("gsid_cookie", gsid);
      JSONArray actions = new JSONArray();
      for (String action : actionsMap.values())
        actions.put(new JSONObject(action));
      json.put("actions", actions);
      return json.toString();
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return null;
  }


  /**
   * Builds the placeholders for an SQL IN clause: 3 gives "(?,?,?)", and zero or less gives "()".
   */
  protected static String makeQuestionMarkTuple(int len) {
    if (len < 1)
      return "()";

    StringBuilder sb = new StringBuilder();
    sb.append("(?");
    for (int i = 1; i < len; i++) {
      sb.append(",?");
    }
    sb.append(")");
    return sb.toString();
  }

  public void delete(Context c) {
    Set<String> keySet = this.actionsMap.keySet();

    // Keeps WADatabase.close from closing the database between fetching it and running the delete.
    synchronized (WADatabase.DB_CLOSE_LOCK) {

      SimpleDatabase database = WADatabase.get(c);
      String tuple = makeQuestionMarkTuple(keySet.size());
      database.removeFrom(
        WARequest.class,
        "_id IN " + tuple,
        keySet.toArray(new String[keySet.size()]));

    }
  }


}
