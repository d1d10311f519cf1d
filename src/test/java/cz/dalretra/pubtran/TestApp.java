package cz.dalretra.pubtran;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The application of every test (robolectric.properties): before App starts anything, each server
 * URL setting points at a closed port of this machine, so no test reaches an outside host. Tests
 * that need a server set the URL they want.
 */
public class TestApp extends App {

    static final List<String> URL_KEYS = Arrays.asList("BACKEND_URL", "DEV_BACKEND_URL", "TIMETABLE_URL",
            "STATS_HIT_URL", "STATS_SID_URL", "KILLSWITCH_URL", "KILLSWITCH_TEST_URL", "MAP_HOST_URL",
            "MAP_UPDATE_URL", "MAP_RPC_URL");

    @Override
    public void onCreate() {
        SharedPreferences.Editor editor = getSharedPreferences("pubtran", Context.MODE_PRIVATE).edit();
        for (String key : URL_KEYS) {
            editor.putString(key, "http://127.0.0.1:9/");
        }
        editor.commit();
        super.onCreate();
        try {
            Field field = app.util.AppPrefs.class.getDeclaredField("defaults");
            field.setAccessible(true);
            for (Object key : ((Map) field.get(null)).keySet()) {
                if (key.toString().endsWith("_URL") && !URL_KEYS.contains(key.toString())) {
                    throw new IllegalStateException("TestApp.URL_KEYS lacks " + key);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
