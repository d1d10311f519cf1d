/*
 * Runs map data tasks such as collection loading, update checks, update download and deletion on
 * one native dispatcher held in a static field. Callers use the static helpers, which send an
 * explicit intent with an action string and optional extras to this service; onStartCommand
 * matches the action and hands the work to the dispatcher, turning collection-code arrays into
 * native string sets. registerDispatcher must run once before any request, because requests
 * arriving while no dispatcher exists are dropped. Actions that use the network first take a Wi-Fi
 * lock, which is released only when the service is destroyed.
 */
package cz.obrirel.mapapp.mapdata;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;

import cz.telsavan.util.Log;
import cz.obrirel.mapapp.collections.NCollectionVector;
import cz.obrirel.mapapp.collections.NStringSet;
import cz.obrirel.mapapp.mapdata.jni.NMapDataRequestDispatcher;
import cz.obrirel.updater.jni.NAppInfo;

import de.greenrobot.event.EventBus;

/**
 * Service used for server communication (collections download, updating, vector style update check... )
 * Use one of the static {@see #loadCollections} to start some useful work :-)
 */
public class UpdateService extends Service {
    public static final String TEST_SERVER_URL = "http://test-server.example";

    private static final String LOGTAG = "UpdateService";

    /**
     * Subscriber exceptions are not rethrown to the poster, and with event inheritance off a
     * subscriber receives only events of the exact class it subscribes to, not their subclasses.
     */
    public static final EventBus EVENT_BUS = EventBus.builder()
            .throwSubscriberException(false)
            .eventInheritance(false)
            .build();

    /**
     * Assigned only by registerDispatcher and never replaced afterwards; every request handler
     * forwards to it, so it stays null until registration.
     */
    private static NMapDataRequestDispatcher sRequestDispatcher;

    /**
     * Synchronized on the class, so with the null check below only the first call can create the
     * dispatcher.
     */
    public static synchronized void registerDispatcher(
            Context context,
            String appName,
            String styleDataDir,
            String offlineDataDir,
            String server,
            NCollectionVector collections) {

        // Kept as the reported version when the package lookup fails.
        String versionName = "unkonwn";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            //ignore
        }

        NAppInfo nAppInfo = new NAppInfo("Android", Build.VERSION.RELEASE, appName, versionName);
        // Scales the display density to a 72-based dpi and truncates: density 2.0 gives 144,
        // density 1.33 gives 95.76, cut to 95.
        int dpi = (int)(72.0f * context.getResources().getDisplayMetrics().density);

        // A second registration fails here and leaves the existing dispatcher in place; the app
        // info and dpi computed above are discarded.
        if (sRequestDispatcher != null) {
            throw new RuntimeException("Request dispatcher already exists!");
        }

        sRequestDispatcher = new NMapDataRequestDispatcher(styleDataDir, offlineDataDir, server, dpi, nAppInfo);
        // The initial collection list is handed over right after the dispatcher is constructed.
        sRequestDispatcher.setCollections(collections);
    }

    /**
     * Get the current dispatcher (if it was registered!)
     * Returns null if this method is called before registerDispatcher!
     */
    public static synchronized NMapDataRequestDispatcher getRequestDispatcher() {
        return sRequestDispatcher;
    }

    // Collections stuff

    public static void loadCollections(Context context) {
        // Every helper follows this pattern: the action string selects the handler in
        // onStartCommand, and setClass makes the intent explicit so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD_COLLECTIONS);
        intent.setClass(context, UpdateService.class);
        context.startService(intent);
    }

    public static void loadCollectionStates(Context context) {
        Intent intent = new Intent(ACTION_LOAD_GROUP_STATE);
        intent.setClass(context, UpdateService.class);
        context.startService(intent);
    }

    // Updates stuff

    public static void checkUpdates(Context context) {
        Intent intent = new Intent(ACTION_CHECK_UPDATES);
        intent.setClass(context, UpdateService.class);
        context.startService(intent);
    }

    public static void checkStyleUpdates(Context context) {
        Intent intent = new Intent(ACTION_CHECK_STYLE_UPDATE);
        intent.setClass(context, UpdateService.class);
        context.startService(intent);
    }

    public static void startUpdate(Context context, String[] collections) {
        Intent intent = new Intent(ACTION_START_UPDATE);
        intent.setClass(context, UpdateService.class);
        // The collection codes travel as a string array extra that onStartUpdate reads back.
        intent.putExtra(EXTRA_COLLECTIONS, collections);
        context.startService(intent);
    }

    public static void resumeUpdate(Context context, String[] collections) {
        Intent intent = new Intent(ACTION_RESUME_UPDATE);
        intent.setClass(context, UpdateService.class);
        intent.putExtra(EXTRA_COLLECTIONS, collections);
        context.startService(intent);
    }

    public static void stopUpdate(Context context) {
        Intent intent = new Intent(ACTION_STOP_UPDATE);
        intent.setClass(context, UpdateService.class);
        context.startService(intent);
    }

    public static void deleteData(Context context, String[] collections) {
        Intent intent = new Intent(ACTION_DELETE_DATA);
        intent.setClass(context, UpdateService.class);
        intent.putExtra(EXTRA_COLLECTIONS, collections);
        context.startService(intent);
    }

    public static void deleteUpdateData(Context context, String[] collections) {
        Intent intent = new Intent(ACTION_DELETE_UPDATE_DATA);
        intent.setClass(context, UpdateService.class);
        intent.putExtra(EXTRA_COLLECTIONS, collections);
        context.startService(intent);
    }

    public static void setActionBroadcastRunningState(Context context) {
        Intent intent = new Intent(ACTION_BROADCAST_RUNNING_STATE);
        intent.setClass(context, UpdateService.class);
        context.startService(intent);
    }

    public static void recreateComponents(Context context, String offlineDataDir) {
        Intent intent = new Intent(ACTION_RECREATE_COMPONENTS);
        intent.setClass(context, UpdateService.class);
        // Read back by onRecreateComponents and passed to the dispatcher unchanged.
        intent.putExtra(EXTRA_OFFLINE_DATA_DIR, offlineDataDir);
        context.startService(intent);
    }

    private int mRunningJobCount;

    /**
     * Created lazily by holdWifiLock and kept for the service's lifetime; null until a network
     * action has run.
     */
    private WifiManager.WifiLock mWifiLock;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The only place the Wi-Fi lock is released, so it stays held across requests until the
        // service is destroyed.
        releaseWifiLock();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; all work arrives through startService.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Requests are dropped silently when the intent is null or registerDispatcher has not run
        // yet, since every handler dereferences the dispatcher.
        if (intent == null || sRequestDispatcher == null) {
            return START_NOT_STICKY;
        }
        final String action = intent.getAction();
        Log.i(LOGTAG, "New update service request: " + intent);

        // An action matching no case does nothing; the helpers above always set one of the listed
        // actions.
        switch (action) {
        case ACTION_LOAD_COLLECTIONS:
            onLoadCollections(intent);
            break;
        case ACTION_LOAD_GROUP_STATE:
            onLoadCollectionStates(intent);
            break;
        case ACTION_CHECK_UPDATES:
            onCheckUpdates(intent);
            break;
        case ACTION_CHECK_STYLE_UPDATE:
            onCheckStyleUpdate(intent);
            break;
        case ACTION_START_UPDATE:
            onStartUpdate(intent, false);
            break;
        // Start and resume share one handler; the flag picks which dispatcher call is made.
        case ACTION_RESUME_UPDATE:
            onStartUpdate(intent, true);
            break;
        case ACTION_STOP_UPDATE:
            onStopUpdate(intent);
            break;
        case ACTION_DELETE_DATA:
            onDeleteData(intent);
            break;
        case ACTION_DELETE_UPDATE_DATA:
            onDeleteUpdateData(intent);
            break;
        case ACTION_BROADCAST_RUNNING_STATE:
            onBroadcastRunningState(intent);
            break;
        case ACTION_RECREATE_COMPONENTS:
            onRecreateComponents(intent);
            break;
        }

        // Not sticky: if the process is killed, the system does not restart the service to
        // redeliver work.
        return START_NOT_STICKY;
    }

    public static final String EXTRA_COLLECTIONS = "collections";
    public static final String EXTRA_OFFLINE_DATA_DIR = "offlineDataDir";

    public static final String ACTION_LOAD_COLLECTIONS = "loadCollections";
    public static final String ACTION_LOAD_GROUP_STATE = "loadCollectionStates";
    public static final String ACTION_CHECK_UPDATES = "checkUpdates";
    public static final String ACTION_CHECK_STYLE_UPDATE = "checkStyleUpdate";
    public static final String ACTION_START_UPDATE = "startUpdate";
    public static final String ACTION_RESUME_UPDATE = "resumeUpdate";
    public static final String ACTION_STOP_UPDATE = "stopUpdate";
    public static final String ACTION_DELETE_DATA = "deleteData";
    public static final String ACTION_DELETE_UPDATE_DATA = "deleteUpdateData";
    /**
     * The string value, not the constant's name, is what onStartCommand matches.
     */
    public static final String ACTION_BROADCAST_RUNNING_STATE = "resendLastEvent";
    public static final String ACTION_RECREATE_COMPONENTS = "recreateComponents";

    private void onLoadCollections(Intent intent) {
        sRequestDispatcher.loadCollections();
    }

    private void onLoadCollectionStates(Intent intent) {
        sRequestDispatcher.loadCollectionStates();
    }

    /**
     * The lock is taken before the request so Wi-Fi stays active while the dispatcher works.
     */
    private void onCheckUpdates(Intent intent) {
        holdWifiLock();

        sRequestDispatcher.checkUpdates();
    }

    private void onCheckStyleUpdate(Intent intent) {
        holdWifiLock();
        sRequestDispatcher.checkMapEssentialsUpdate();
    }

    private void onStartUpdate(Intent intent, boolean resume) {
        holdWifiLock();
        // Each request builds a fresh native string set from the array, so codes from separate
        // requests do not share a set.
        final String[] collections = intent.getStringArrayExtra(EXTRA_COLLECTIONS);

        if (!resume) {
            sRequestDispatcher.startUpdate(NStringSet.fromArray(collections));
        } else {
            sRequestDispatcher.resumeUpdate(NStringSet.fromArray(collections));
        }
    }

    private void onStopUpdate(Intent intent) {
        sRequestDispatcher.stopUpdate();
    }

    private void onDeleteData(Intent intent) {
        final String[] collections = intent.getStringArrayExtra(EXTRA_COLLECTIONS);
        sRequestDispatcher.deleteData(NStringSet.fromArray(collections));
    }

    private void onDeleteUpdateData(Intent intent) {
        final String[] collections = intent.getStringArrayExtra(EXTRA_COLLECTIONS);
        sRequestDispatcher.deleteUpdate(NStringSet.fromArray(collections));
    }

    private void onBroadcastRunningState(Intent intent) {
    }

    private void onRecreateComponents(Intent intent) {
        final String offlineDataDir = intent.getStringExtra(EXTRA_OFFLINE_DATA_DIR);
        sRequestDispatcher.recreateComponents(offlineDataDir);
    }

    private synchronized void decreaseJobCount() {
        --mRunningJobCount;
        Log.i(LOGTAG, "Running job after decrease: %d", mRunningJobCount);
    }

    /**
     * Creates the lock on first use and keeps it; with reference counting off, repeated acquires
     * do not stack, so three update requests in a row acquire once and the single release in
     * onDestroy frees the lock. The isHeld check skips acquiring when the lock is already held.
     */
    private void holdWifiLock() {
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        if (mWifiLock == null) {
            // Full mode keeps the Wi-Fi radio active rather than letting it go idle.
            mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "UpdateService");
        }

        mWifiLock.setReferenceCounted(false);

        if (!mWifiLock.isHeld()) {
            mWifiLock.acquire();
        }
    }

    /**
     * Warns when no lock was ever created, which happens when no network action ran during the
     * service's life, and releases only a lock that is currently held.
     */
    private void releaseWifiLock() {
        if (mWifiLock == null)
            Log.w(LOGTAG, "#releaseWifiLock mWifiLock was not created previously");

        if (mWifiLock != null && mWifiLock.isHeld())
            mWifiLock.release();
    }

}
