package cz.obrirel.stats.webanalytics;

import android.content.Context;

import cz.telsavan.database.SimpleDatabase;
import cz.obrirel.stats.webanalytics.wifilogger.WifiRecord;

/**
 * Uses library Simple Database to configure the database.
 */
public class WADatabase {

  /**
   * Lazily created single instance. After close(), the next get() opens a fresh database.
   */
  private static WADatabase instance;
  private static final Object lock = new Object();
  public static final Object DB_CLOSE_LOCK = new Object();

  private static final String DB_NAME = "lib_stats_wa_db";
  private static final int DB_VERSION = 2;

  private final SimpleDatabase db;

  private WADatabase(Context c) {

    this.db = new SimpleDatabase(DB_NAME, DB_VERSION);
    this.db.registerTable(WARequest.class);
    this.db.registerTable(WifiRecord.class);
    // The database is opened writable on first use.
    this.db.openWritable(c);

  }

  public static SimpleDatabase get(Context c) {
    synchronized (lock) {

      if (instance == null) {
        instance = new WADatabase(c);
      }
      return instance.db;

    }
  }

  public static void close() {
    synchronized (lock) {
      // Taking DB_CLOSE_LOCK waits out any delete in progress before closing.
      synchronized (DB_CLOSE_LOCK) {
        if (instance != null) {
          instance.db.close();
          instance = null;
        }
      }
    }
  }

}
