package cz.dalretra.pubtran;

import android.app.Application;
import android.os.Handler;

import androidx.appcompat.app.AppCompatDelegate;

import app.search.JourneySearch;

import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.TimetableCache;

import java.io.File;

import androidx.work.Configuration;

import com.google.firebase.FirebaseApp;

import cz.obrirel.stats.SznStats;
import cz.obrirel.stats.wastatsclient.Host;
import cz.obrirel.stats.wastatsclient.WAConfig;
import cz.obrirel.stats.wastatsclient.WAStatsClient;

public class App
    extends Application
    implements Configuration.Provider {

    private static App instance;

    public static App getInstance() {
        return instance;
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    @Override
    public void onCreate() {
        // Set before super.onCreate so getInstance returns this instance for anything reached from
        // there on.
        instance = this;
        super.onCreate();
        // Firebase's init provider has done this where providers run first; elsewhere it is done here.
        FirebaseApp.initializeApp(this);
        TimetableCache.setCacheFile(new File(getFilesDir(), "log"));
        AppCompatDelegate.setDefaultNightMode(AppPrefs.getInt("NIGHT_MODE"));
        AppUtils.applyLanguage(this);
        // Web analytics: from here on the core follows every activity; the client is set up as
        // stats/Analytics.WEB_ANALYTICS_CONFIG is (app "pubtran", the hit URL setting).
        SznStats.INSTANCE.withClients(this, new WAStatsClient(this,
                new WAConfig("pubtran", new Host.Custom(AppPrefs.getString("STATS_HIT_URL")))));
        // Start the background work one second after launch.
        new Handler().postDelayed(App::startBackgroundWork, 1000);
    }

    private static void startBackgroundWork() {
        // Runs on its own thread so initialization does not block the main thread.
        new Thread(JourneySearch.INSTANCE::ensureInitialized).start();
    }
}
