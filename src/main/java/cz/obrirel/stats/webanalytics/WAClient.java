/*
 * Runs a background thread that stores queued analytics requests in the local database and uploads
 * them as gzip-compressed JSON batches. The run loop pops each request and persists it. If
 * persisting succeeds and the device is online, it calls sendAll at once; otherwise it resets the
 * small timer. Both timer callbacks also call sendAll, and network changes start or stop the
 * timer. All sending goes through a static lock, so the thread, the timers and the
 * delete-after-success steps never interleave. The session cookie lives in gsid, refreshed from
 * WAStats before each batch and replaced by any "sid=" cookie the server returns.
 */
package cz.obrirel.stats.webanalytics;

import android.content.Context;
import android.text.TextUtils;

import cz.obrirel.stats.ActionEvent;
import cz.obrirel.stats.SznEvent;
import cz.obrirel.stats.SznStats;
import cz.obrirel.stats.utils.BlockingQueue;
import cz.obrirel.stats.utils.Connectivity;
import cz.obrirel.stats.utils.Log;
import cz.obrirel.stats.webanalytics.wifilogger.WifiRecord;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

//----------------------------------------------------------------------------------------------------------------------
public class WAClient extends Thread implements WATimer.TimerListener, Connectivity.OnNetworkChangedListener {

  private static final String TAG = "WAClient";
  private static final Object lock = new Object();
  private static final int DEFAULT_CHUNK_SIZE = 200;

  // Instance attributes
  private WATimer timer;
  private BlockingQueue<WARequest> queue;
  private Context context;
  private WAConfig config;
  private String gsid;
  private Connectivity connectivity;


  public WAClient(Context c, WAConfig config) {
    this.queue = new BlockingQueue<WARequest>();
    this.gsid = "";
    this.context = c;
    this.config = config;
    timer = new WATimer(this);
    // gsid is set again below from WAStats, which overrides the empty default from a few lines
    // above.
    connectivity = SznStats.getConnectivityInstance(c);
    gsid = WAStats.getGsid(c);
  }

  @Override
  public void start() {
    super.start();
    // The timer starts only when online; stopSmall leaves the big timer as the only periodic
    // trigger until a request arrives.
    if(isConnected()) {
      timer.start();
      timer.stopSmall();
    }
    connectivity.registerNetworkChangeListener(this);
  }

  synchronized public void finish() {
    // Closing the queue is what ends run: popFirst's IOException is the shutdown path, which
    // flushes the remaining requests and closes the database.
    queue.close();
    connectivity.unregisterNetworkChangeListener(this);
    timer.stop();
  }

  public void run() {

    //noinspection InfiniteLoopStatement
    while (true) {
      WARequest request;
      try {
        request = queue.popFirst();
      } catch (IOException e) {
        //empty queue before finish
        List<WARequest> requests = queue.drainTo();
        for(WARequest r : requests)
          WARequest.add(context, r);
        if(isConnected())
          sendAll();
        //close database
        WADatabase.close();
        return;
      } catch (TimeoutException e1) {
        // A timeout only means nothing arrived, so the loop waits again.
        continue;
      }
      // The short-circuit means a request that fails to store is never sent; it only pushes the
      // small timer back.
      if (!WARequest.add(context, request) || !isConnected()) {
        this.timer.resetSmall();
      } else {
        sendAll();
      }
    }

  }

  synchronized public void addRequest(WARequest request) {
    if (request != null) {
      queue.insertWeak(request);
    }
  }

  private void sendAll() {
    synchronized (lock) {
      timer.stopSmall();
      timer.resetBig();

      int sendChunkSize = DEFAULT_CHUNK_SIZE;

      while (true) {
        try {
          // The number of rounds is derived from the stored count. For example, 450 rows with a
          // chunk of 200 give ceil(2.25) = 3 rounds, each listing up to 200 rows.
          int chunks = (int) Math.ceil((double) WARequest.getCount(context) / (double) sendChunkSize);
          for (int i = 0; i < chunks; i++) {
            List<WABatch> low_priority_batches = getBatches(sendChunkSize);
            sendBatches(low_priority_batches);
          }
          break;
        } catch (Exception e) {
          // On any exception the chunk shrinks by a factor of 5 and everything is retried: 200,
          // 40, 8, 1. At 1 the next failure removes one stored request and gives up, so a single
          // row that cannot be processed stops blocking the rest.
          if (sendChunkSize >= 5) {
            sendChunkSize = sendChunkSize / 5;
          } else {
            WARequest.remove(context, sendChunkSize);
            break;
          }
        }
      }

    }
  }

  // Groups stored requests by header, starting a new batch when the size or action limit is reached.
  private List<WABatch> getBatches(int sendChunkSize) {
    synchronized (lock) {
      List<WARequest> requests = WARequest.list(context, sendChunkSize);
      Map<String, WABatch> map = new LinkedHashMap<String, WABatch>();
      List<WABatch> returnList = new LinkedList<WABatch>();
      for (WARequest req : requests) {
        WABatch batch = map.get(req.header);
        if (batch != null) {
          // A full batch is moved to the result and dropped from the map, so the next request with
          // this header starts a fresh batch.
          if (!batch.canPutAction(req.action)) {
            returnList.add(batch);
            map.remove(batch.header);
            batch = null;
          }
        }
        if (batch == null) {
          batch = new WABatch();
          batch.header = req.header;
          batch.createTimestamp = Calendar.getInstance().getTimeInMillis();
          map.put(batch.header, batch);
        }
        batch.putAction(String.valueOf(req.getColumnId()), req.action);
        // Batches are also capped by count. For example, 250 small actions with one header become
        // batches of 100, 100 and 50; the last comes from the leftover map values below.
        if (batch.getActionCount() >= WAConfig.SEND_ACTIONS_LIMIT) {
          returnList.add(batch);
          map.remove(batch.header);
        }
      }
      returnList.addAll(map.values());
      return returnList;
    }
  }

  private void sendBatches(List<WABatch> low_priority_batches) {
    synchronized (lock) {
      for (WABatch batch : low_priority_batches) {
        // gsid is re-read for every batch so a cookie saved by an earlier send in this loop is
        // used. If it is empty, a blocking load is tried once.
        gsid = WAStats.getGsid(context);
        if ((gsid == null) || TextUtils.isEmpty(gsid)) {
          WAStats.loadGsidBlocking();
          gsid = WAStats.getGsid(context);
        }
        if ((gsid != null) && (!TextUtils.isEmpty(gsid)))
          batch.setGsid(gsid);

        String json = batch.toJson();
        if (json == null)
          continue;

        int retries = config.attempts;
        boolean success = false;
        //noinspection ForLoopThatDoesntUseLoopVariable
        for (int a = 0; a < retries && !success; a++)
          success = send(json);
        if (success)
        {
          Log.d(TAG, "Deleting batch: " + json);
          batch.delete(context);
        }
      }
    }
  }

  private boolean send(String data) {
    synchronized (lock) {

      //
      // Need to encode the request and determine
      // its size in BYTES - not characters!
      // Oversized requests are reported as sent so they get dropped.
      //
      if (data.getBytes().length >= 1000000)
        return true;

      boolean result = false;
      HttpURLConnection connection = null;
      try {

        URL url = new URL(config.host);
        // The URL is built before this check, so a malformed host fails with false even when
        // faking.
        if (config.fake) {
          Log.d("WebAnalytics", "WebAnalytics hit %s", config.host);
          return true;
        }
        connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(config.connectionTimeout);
        connection.setReadTimeout(config.readTimeout);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Accept-encoding", "gzip");
        connection.setRequestProperty("Content-Encoding",
          "gzip");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "image/gif");
        connection.setRequestProperty("User-Agent", config.userAgent);
        // gsid holds the whole stored cookie string, including any attributes saved by saveCookie.
        connection.setRequestProperty("Cookie", gsid);
        if (config.keepAlive)
          connection.setRequestProperty("Connection", "keep-alive");
        connection.setDoOutput(true);
        // The response body is never read; only the status code decides success, and only 200
        // counts.
        connection.setDoInput(false);
        byte[] requestData = data.getBytes("UTF-8");
        GZIPOutputStream zipStream = new GZIPOutputStream(connection.getOutputStream());
        try {
          zipStream.write(requestData);
        } finally {
          zipStream.close();
        }
        int code = connection.getResponseCode();
        result = (code == 200);
        if (result) {
          //parse cookie!
          List<String> cookies = getCookiesFromConnection(connection);
          for (String cookie : cookies)
            saveCookie(cookie);

        }
      } catch (MalformedURLException e) {
        // not sent
      } catch (IOException e) {
        // not sent
      } catch (SecurityException e) {
        // not sent
      } finally {
        if (connection != null) connection.disconnect();
      }
      return result;

    }
  }

  private static List<String> getCookiesFromConnection(URLConnection connection) {
    Map<String, List<String>> map = connection.getHeaderFields();

    List<String> ret = new ArrayList<String>();
    List<String> cookies = map.get("Set-Cookie");
    if ((cookies != null) && (!cookies.isEmpty())) {
      for (String cookie : cookies) {
        // Only session cookies starting with "sid=" are kept; other Set-Cookie values are ignored.
        if ((!TextUtils.isEmpty(cookie)) && (cookie.startsWith("sid=")))
          ret.add(cookie);
      }

    }

    return ret;
  }

  private void saveCookie(String cookie) {

    if (cookie == null)
      return;
    // The creation time is recorded only when no gsid existed before, so replacing an existing
    // cookie keeps its original timestamp.
    boolean newGsid = TextUtils.isEmpty(gsid);
    if (newGsid)
      WAStats.setGsidCreateTst(this.context, Calendar.getInstance().getTimeInMillis());
    gsid = cookie;
    WAStats.updateGsid(this.context, gsid);
    WAStats.setGsid(context, gsid);
  }

  @Override
  public void onSmallTimerElapsed() {
    sendAll();
  }

  @Override
  public void onBigTimerElapsed() {
    sendAll();
  }

  private boolean isConnected() {
    return connectivity.isConnected();
  }

  @Override
  public void onNetworkTypeChanged(int newType) {
    // use onDataConnectionChange instead
  }

  @Override
  public void onPhoneCellLocationChanged(int cid, int lac) {

  }

  @Override
  public void onDataConnectionChange(Connectivity.ConnectionType type) {
    if(isConnected()) {
      timer.start();
    } else {
      timer.stop();
    }
  }

  private void moveWifiRecords() {
    int sendChunkSize = DEFAULT_CHUNK_SIZE;

    while (true) {
      try {
        int chunks = (int) Math.ceil((double) WifiRecord.getCount(context) / (double) sendChunkSize);
        for (int i = 0; i < chunks; i++) {
          List<WifiRecord> records = WifiRecord.list(context, sendChunkSize);
          for(int j = 0; j < records.size(); j++) {
            WifiRecord record = records.get(j);
            if(!addWifiRecordRequest(record)) {
              Log.d("WAClient", "Couldn't add WifiRecord to WARequest.");
              break;
            }
            WifiRecord.delete(context, record);
          }
        }
        break;
      } catch (Exception e) {
        if (sendChunkSize >= 5) {
          sendChunkSize = sendChunkSize / 5;
        } else {
          break;
        }
      }
    }
  }

  private boolean addWifiRecordRequest(WifiRecord record) {
    try {
      ActionEvent evt = SznEvent.createEvent("geo")
         .addParam("wifidata", new JSONObject(record.getWifiData()))
         .setAllowJSONObjectParams(true);
      WARequest req = WARequest.createEvent(context, config, evt);
      WARequest.add(context, req);
      return true;
    } catch (Exception e) {
      return false;
    }
  }
}
