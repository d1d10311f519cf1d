/*
 * The app (cz.dalretra.pubtran.App, as the manifest names it) started against the stand-in
 * server: before App.onCreate reads any setting, every URL setting (each AppPrefs default whose
 * key ends in _URL) is pointed at one StandInServer on 127.0.0.1, keeping the default's path
 * (BACKEND_URL .../api/v1/, TIMETABLE_URL .../offline/timetable, STATS_HIT_URL .../app/hit, the
 * kill switch at the root). Used by the start command (StartApp) and by tests through
 * @Config(application = LocalServerApp.class).
 */
package cz.dalretra.pubtran.start;

import android.app.Application;

import app.util.AppPrefs;

import cz.dalretra.pubtran.App;
import cz.dalretra.pubtran.standin.StandInServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.Map;

public class LocalServerApp extends App {

    private static StandInServer server;

    /** The one server of this test run, started on a free port at first use. */
    public static synchronized StandInServer server() {
        if (server == null) {
            try {
                server = StandInServer.start(0);
            } catch (IOException e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
        }
        return server;
    }

    @Override
    public void onCreate() {
        cz.dalretra.pubtran.TestApp.resetProcessState();
        pointUrlsAt(this, server());
        super.onCreate();
    }

    /** Writes every *_URL setting; AppPrefs reads App.getInstance(), so that is set first. */
    static void pointUrlsAt(Application app, StandInServer server) {
        try {
            Field instance = App.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, app);
            String origin = server.url().replaceFirst("/$", "");
            Field defaults = AppPrefs.class.getDeclaredField("defaults");
            defaults.setAccessible(true);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) defaults.get(null)).entrySet()) {
                String key = (String) entry.getKey();
                if (key.endsWith("_URL") && entry.getValue() instanceof String) {
                    String path = URI.create((String) entry.getValue()).getRawPath();
                    AppPrefs.putString(key, origin + (path == null ? "" : path));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
