package cz.obrirel.stats.webanalytics;

import android.text.TextUtils;

/**
 * Holds the upload settings that WAClient reads: target host, timeouts in milliseconds, retry
 * count, headers and a fake mode that reports success without connecting. The setters do no range
 * checks. The constructor requires a non-empty appName and throws IllegalStateException otherwise.
 */
public class WAConfig {

  final String appName;
  String host;
  int connectionTimeout = 3000;
  int readTimeout = 3000;
  /**
   * Number of send tries per batch in sendBatches; the default of 1 means no retry.
   */
  int attempts = 1;
  boolean keepAlive = false;
  String userAgent = "";
  boolean logConnectivity = false;
  /**
   * When true, send validates the host URL but returns success without opening a connection, so
   * batches are deleted unsent.
   */
  boolean fake = false;
  String ab = null;


  //------------------------------------------------------------
  //  Package-scope constants.
  //------------------------------------------------------------
  static final long SEND_TIMEOUT_MS = 15000;              // milliseconds
  /**
   * Maximum actions per batch in WAClient.getBatches, applied alongside the byte limit in WABatch.
   */
  static final int SEND_ACTIONS_LIMIT = 100;              // actions amount
  /**
   * 5 * 60 * 1000 = 300,000 ms.
   */
  static final long SEND_EXPIRATION = 5 /*minutes*/ * 60 * 1000; // milliseconds
  static final int CACHE_MAX_SIZE = 10000;                // actions


  public WAConfig(String host, String appName)
  {
    if(TextUtils.isEmpty(appName))
      throw new IllegalStateException("Parameter appName must be set!");

    this.host     = host;
    this.appName  = appName;
  }

  public void setConnectionTimeout(int connectionTimeout)
  {
    this.connectionTimeout = connectionTimeout;
  }

  public void setReadTimeout(int readTimeout)
  {
    this.readTimeout = readTimeout;
  }

  public void setAttempts(int attempts)
  {
    this.attempts = attempts;
  }

  public void setKeepAlive(boolean keepAlive)
  {
    this.keepAlive = keepAlive;
  }

  public void setUserAgent(String userAgent)
  {
    this.userAgent = userAgent;
  }

  public void setLogConnectivity(boolean logConnectivity)
  {
    this.logConnectivity = logConnectivity;
  }

  public void setFake(boolean fake)
  {
    this.fake = fake;
  }

  public void setAb(String ab)
  {
    this.ab = ab;
  }
}
