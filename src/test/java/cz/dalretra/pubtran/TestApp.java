package cz.dalretra.pubtran;

import app.util.AppPrefs;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The application of every test (robolectric.properties): before App starts anything, each server
 * URL setting (each AppPrefs default whose key ends in _URL) points at a closed port of this
 * machine, so no test reaches an outside host. Tests that need a server set the URL they want.
 * Each test starts with a new database, as a new process would.
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        resetProcessState();
        try {
            // AppPrefs reads App.getInstance(), which App.onCreate sets only later.
            Field instance = App.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, this);
            Field defaults = AppPrefs.class.getDeclaredField("defaults");
            defaults.setAccessible(true);
            for (Object key : ((Map<?, ?>) defaults.get(null)).keySet()) {
                if (key.toString().endsWith("_URL")) {
                    AppPrefs.putString(key.toString(), "http://127.0.0.1:9/");
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    /** Drops what a new process would not have: the open database and the cached search history. */
    public static void resetProcessState() {
        try {
            Field database = cz.dalretra.pubtran.db.AppDatabase.class.getDeclaredField("instance");
            database.setAccessible(true);
            database.set(null, null);
            Field history = app.data.SearchHistoryDao.class.getDeclaredField("cachedHistory");
            history.setAccessible(true);
            history.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
