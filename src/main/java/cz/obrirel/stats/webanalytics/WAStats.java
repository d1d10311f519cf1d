/*
 * Collects analytics actions for the app and keeps the identifiers sent with them, through one
 * process-wide instance that onStart creates and onStop clears. The static log methods forward to
 * that instance, which builds WARequest objects and queues them on a WAClient; without an instance
 * or client the action is dropped. Install id, partner id, Gsid with its creation timestamp and
 * Aaid live in one private SharedPreferences file, and most are cached in static fields. A Gsid is
 * fetched by broadcast: a response receiver is registered, a request is sent, and after
 * SID_RECEIVER_TIMEOUT the receiver is removed and waiting listeners are called, unless a response
 * arrives first. While resumed, and only if the config asks, connectivity changes are queued as
 * requests too.
 */
package cz.obrirel.stats.webanalytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import cz.obrirel.stats.ActionError;
import cz.obrirel.stats.ActionEvent;
import cz.obrirel.stats.ActionImpress;
import cz.obrirel.stats.utils.Connectivity;
import cz.obrirel.stats.utils.Data;
import cz.obrirel.stats.utils.Log;
import cz.obrirel.stats.utils.RandomGenerator;
import cz.obrirel.stats.webanalytics.aaid.AaidLoadTask;
import cz.obrirel.stats.webanalytics.aaid.IAaidListener;
import cz.obrirel.stats.webanalytics.extern.SIDResponseReceiver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Web analytics statistics library.
 * <p>
 * <b>Example:</b>
 * In onCreate(Bundle savedInstanceState):
 * <pre>WAStats.onStart(getApplicationContext(), config);</pre>
 * <p>
 * In onResume():
 * <pre>WAStats.onResume(getApplicationContext());</pre>
 * <p>
 * In onPause():
 * <pre>WAStats.onPause(getApplicationContext());</pre>
 * <p>
 * In onStop():
 * <pre>WAStats.onStop(getApplicationContext());</pre>
 * <p>
 */

public class WAStats implements SIDResponseReceiver.OnSIDResponseListener {
    private static final String PREFERENCE_WEB_ANAL = "webAnalPrefs";
    public static final String PREFERENCE_INSTALL_ID = "webAnalInstallId";
    public static final String PREFERENCE_PARTNER_ID = "webAnalPartnerId";
    public static final String PREFERENCE_COOKIE = "webAnalCookie";
    public static final String PREFERENCE_COOKIE_CREATE_TST = "webAnalCookieCreateTst";
    public static final String PREFERENCE_AAID = "webAnalAaid";

    /**
     * Returned by getPartner when no partner id has ever been stored.
     */
    public static final int PARTNER_ID_EMPTY = -1;

    public static final String HOST_PROD = "https://hits.example/app/hit";
    public static final String HOST_TEST = "http://hits-test.example/app/hit";

    /**
     * Milliseconds getCookie waits for a Gsid response, used both by the blocking sleep and by the
     * Handler delay.
     */
    public static final long SID_RECEIVER_TIMEOUT = 400L;

    private static final String TAG = WAStats.class.getSimpleName();

    /**
     * Non-null only between onStart and onStop; each static entry point checks it and does nothing
     * (or returns a default) when it is null.
     */
    private static WAStats sMyself = null;
    private static String sInstallId;
    private static String sGsid;
    /**
     * -2 means not yet read from preferences; real values are never below -1, because
     * setGsidCreateTst turns every negative number into -1.
     */
    private static long sGsidCreateTst = -2;
    private static String sAaid;

    private Context context;
    private WAConfig mConfig = null;
    private WAClient mClient = null;
    private AaidLoadTask mAaidTask;
    private IAaidListener mAaidListener;
    private List<LoadGsidListener> mLoadGsidListeners;
    private SIDResponseReceiver mSIDResponseReceiver;
    /**
     * Last connection type seen by the listener, so only real changes are reported.
     */
    private Connectivity.ConnectionType mCurrentConnectionType;
    private OnConnectivityChangeListener mConnectivityChangeListener;
    private Connectivity mConnectivity;

    private WAStats(Context context, WAConfig cfg) {
        mConfig = cfg;
        this.context = context;
    }

    /**
     * Only the first call after an onStop builds an instance; a repeated onStart keeps the earlier
     * context and config and ignores cfg.
     */
    public static void onStart(Context context, WAConfig cfg) {
        if (sMyself == null) {
            sMyself = new WAStats(context, cfg);
            sMyself.start(context);
        }
    }

    public static void onResume(Context context) {
        if (sMyself != null) {
            sMyself.resume(context);
        }
    }

    public static void onPause(Context context) {
        if (sMyself != null) {
            sMyself.pause(context);
        }
    }

    /**
     * After this, log calls are ignored until the next onStart builds a fresh instance.
     */
    public static void onStop(Context context) {
        if (sMyself != null) {
            sMyself.stop(context);
            sMyself = null;
        }
    }

    public static void logStartSession(Data data) {
        if (sMyself != null) {
            sMyself.addStartSession(data);
        }
    }

    public static void logEndSession(Data data) {
        if (sMyself != null) {
            sMyself.addEndSession(data);
        }
    }

    public static void logImpress(ActionImpress impress) {
        if (sMyself != null) {
            sMyself.addImpress(impress);
        }
    }

    public static void logEvent(ActionEvent event) {
        if (sMyself != null) {
            sMyself.addEvent(event);
        }
    }

    public static void logError(ActionError error) {
        if (sMyself != null) {
            sMyself.addError(error);
        }
    }

    /**
     * A null config leaves mClient null, so every add method returns early and the Aaid is never
     * loaded.
     */
    private void start(Context context) {
        if (mConfig == null) {
            return; // Bad config
        }

        if (mClient == null) {
            mClient = new WAClient(context, mConfig);
        }

        mClient.start();
        loadAaid();
    }

    /**
     * Creates a new Connectivity on every resume and pause discards it, so the two calls are
     * expected to alternate.
     */
    private void resume(Context context) {
        this.context = context;
        mConnectivity = new Connectivity(context, false);

        // pause takes a non-null mConnectivityChangeListener as the sign that monitoring was
        // started here.
        if (mConfig != null && mConfig.logConnectivity) {
            mConnectivityChangeListener = new OnConnectivityChangeListener();
            mConnectivity.registerNetworkChangeListener(mConnectivityChangeListener);
            mConnectivity.onStart(context);
            mConnectivity.onResume();
        }
    }

    private void pause(Context context) {
        this.context = context;

        if (mConnectivityChangeListener != null) {
            mConnectivity.onStop(context);
            mConnectivity.onPause();
            mConnectivity.unregisterNetworkChangeListener(mConnectivityChangeListener);
            mConnectivityChangeListener = null;
        }

        mConnectivity = null;

    }

    /**
     * Connectivity is not released here; that happens in pause.
     */
    private void stop(Context context) {
        this.context = context;

        if (mClient != null) {
            mClient.finish();
            mClient = null;
        }

        cancelAaidLoading();
        unregisterSIDResponseReceiver();
    }

    /**
     * Every add method uses the same guard: before start, with a null config, or after stop the
     * action is dropped, not queued for later.
     */
    private void addStartSession(Data data) {
        if (mClient == null || context == null) {
            return;
        }

        mClient.addRequest(WARequest.createStartSession(context, mConfig, data));
    }

    private void addEndSession(Data data) {
        if (mClient == null || context == null) {
            return;
        }

        mClient.addRequest(WARequest.createEndSession(context, mConfig, data));
    }

    private void addImpress(ActionImpress impress) {
        if (mClient == null || context == null) {
            return;
        }

        mClient.addRequest(WARequest.createImpress(context, mConfig, impress));
    }

    private void addEvent(ActionEvent event) {
        if (mClient == null || context == null) {
            return;
        }

        mClient.addRequest(WARequest.createEvent(context, mConfig, event));
    }

    private void addError(ActionError error) {
        if (mClient == null || context == null) {
            return;
        }

        mClient.addRequest(WARequest.createError(context, mConfig, error));
    }

    private void addConnectionChange() {
        if (mClient == null || context == null) {
            return;
        }

        mClient.addRequest(WARequest.createConnectionChange(context, mConfig));
    }

    static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_WEB_ANAL, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so two first calls cannot each generate and store a different id; commit writes
     * before returning, and the value then stays cached for the life of the process.
     */
    @SuppressLint("CommitPrefEdits")
    public static synchronized String getInstallId(Context context) {
        if (sInstallId == null) {
            SharedPreferences sp = getSharedPreferences(context);
            sInstallId = sp.getString(PREFERENCE_INSTALL_ID, "");
            if (TextUtils.isEmpty(sInstallId)) {
                sInstallId = RandomGenerator.generate();
                sp.edit().putString(PREFERENCE_INSTALL_ID, sInstallId).commit();
            }
        }

        return sInstallId;
    }

    /**
     * Written with commit, so a getPartner right after this sees the new id.
     */
    @SuppressLint("CommitPrefEdits")
    public static void setPartner(Context context, int partnerId) {
        SharedPreferences sp = getSharedPreferences(context);
        sp.edit().putInt(PREFERENCE_PARTNER_ID, partnerId).commit();
    }

    public static int getPartner(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        return sp.getInt(PREFERENCE_PARTNER_ID, PARTNER_ID_EMPTY);
    }

    private String getGsidOnMyself() {
        return WAStats.getGsid(context);
    }

    /**
     * Without an instance this returns "" and does not read preferences.
     */
    public static String getGsid() {
        if (sMyself != null) {
            return sMyself.getGsidOnMyself();
        }
        return "";
    }

    /**
     * The cache is filled on the first call even with "", since only null triggers a read; later
     * it changes only through setGsid.
     */
    public static String getGsid(Context context) {
        if (sGsid == null) {
            SharedPreferences sp = getSharedPreferences(context);
            sGsid = sp.getString(WAStats.PREFERENCE_COOKIE, "");
        }
        return sGsid;
    }

    private void setGsidOnMyself(String gsid) {
        WAStats.setGsid(context, gsid);
    }

    public static void setGsid(String gsid) {
        if (sMyself != null) {
            sMyself.setGsidOnMyself(gsid);
        }
    }

    /**
     * A null gsid is stored as ""; apply writes in the background, but the static cache is updated
     * at once so getGsid sees the new value immediately.
     */
    public static void setGsid(Context context, String gsid) {
        SharedPreferences sp = getSharedPreferences(context);
        if (gsid == null) {
            gsid = "";
        }
        sp.edit().putString(WAStats.PREFERENCE_COOKIE, gsid).apply();
        sGsid = gsid;
    }

    private void updateGsidOnMyself(String gsid) {
        WAStats.updateGsid(context, gsid);
    }

    public static void updateGsid(String gsid) {
        if (sMyself != null) {
            sMyself.updateGsidOnMyself(gsid);
        }
    }

    /**
     * Changes nothing locally; only broadcasts the value with this app's package name under the
     * update action.
     */
    public static void updateGsid(Context context, String gsid) {
        Intent intent = new Intent("cz.obrirel.stats.webanalytics.extern.SIDRequestReceiver.ACTION_SID_UPDATE");
        intent.putExtra("_extra_sid", gsid);
        intent.putExtra("_extra_package", context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Any negative input becomes -1, e.g. -5 is stored as -1, which keeps -2 free as the unread
     * marker.
     */
    public static void setGsidCreateTst(Context context, long createTst) {
        SharedPreferences sp = getSharedPreferences(context);
        if (createTst < 0) {
            createTst = -1;
        }

        sp.edit().putLong(WAStats.PREFERENCE_COOKIE_CREATE_TST, createTst).apply();
        sGsidCreateTst = createTst;
    }

    /**
     * The first call reads preferences, defaulting to -1 when nothing was stored.
     */
    public static long getGsidCreateTst(Context context) {
        if (sGsidCreateTst == -2) {
            SharedPreferences sp = getSharedPreferences(context);
            sGsidCreateTst = sp.getLong(WAStats.PREFERENCE_COOKIE_CREATE_TST, -1);
        }
        return sGsidCreateTst;
    }

    /**
     * A null listener is skipped, though the list is still created.
     */
    private void registerLoadGsidListener(LoadGsidListener listener) {
        if (mLoadGsidListeners == null) {
            mLoadGsidListeners = new ArrayList<LoadGsidListener>();
        }
        if (listener != null) {
            mLoadGsidListeners.add(listener);
        }
    }

    /**
     * Clearing after the calls means each registered listener fires once: if a response notifies
     * first, the later timeout finds the list empty.
     */
    private void notifyLoadGsidListeners() {
        if (mLoadGsidListeners == null) {
            return;
        }

        synchronized (mLoadGsidListeners) {
            for (LoadGsidListener listener : mLoadGsidListeners) {
                listener.onLoadFinished();
            }
            mLoadGsidListeners.clear();
        }
    }

    /**
     * With no instance the listener is called at once, on the caller's thread.
     */
    public static void loadGsid(LoadGsidListener listener) {
        if (sMyself != null) {
            sMyself.registerLoadGsidListener(listener);
            sMyself.getCookie(false);
        } else {
            if (listener != null) {
                listener.onLoadFinished();
            }
        }
    }

    /**
     * Holds the calling thread for SID_RECEIVER_TIMEOUT when no Gsid is stored, and returns at
     * once when one is.
     */
    public static void loadGsidBlocking() {
        if (sMyself != null) {
            sMyself.getCookie(true);
        }
    }

    private void getCookie(boolean waitForResult) {
        // A stored non-empty Gsid needs no broadcast; listeners are called straight away.
        if (!TextUtils.isEmpty(getGsid(context))) {
            Log.d("WaStats", "GSID already stored: " + sGsid);
            notifyLoadGsidListeners();
        } else {
            Log.d("WaStats", "GSID register responseReceiver and send request.");

            // A second call made before the timeout reuses the registered receiver instead of
            // registering another.
            if (mSIDResponseReceiver == null) {
                mSIDResponseReceiver = new SIDResponseReceiver(this);
                context.registerReceiver(mSIDResponseReceiver,
                        new IntentFilter("cz.obrirel.stats.webanalytics.extern.SIDResponseReceiver.ACTION_SID_RESPONSE"));
            }

            context.sendBroadcast(new Intent("cz.obrirel.stats.webanalytics.extern.SIDRequestReceiver.ACTION_SID_REQUEST"));

            if (waitForResult) {
                try {
                    // The finally block runs even when the sleep is interrupted, so the receiver
                    // is always removed and listeners always called.
                    Thread.sleep(SID_RECEIVER_TIMEOUT);
                } catch (InterruptedException ex) {
                } finally { // use any way
                    unregisterSIDResponseReceiver();
                    notifyLoadGsidListeners();
                }
            } else {
                // new Handler() binds to the calling thread's Looper, so the non-blocking path
                // needs a thread that has one.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        unregisterSIDResponseReceiver();
                        notifyLoadGsidListeners();
                    }
                }, SID_RECEIVER_TIMEOUT);
            }
        }
    }

    /**
     * Nulling the field under the lock lets the response path and the timeout path both call this
     * while only the first really unregisters.
     */
    private synchronized void unregisterSIDResponseReceiver() {
        if (mSIDResponseReceiver != null) {
            context.unregisterReceiver(mSIDResponseReceiver);
            mSIDResponseReceiver = null;
        }
    }

    @Override
    public void onSIDReceived(String sid) {
        Log.d("WaStats", "SID arrived! " + sid);
        unregisterSIDResponseReceiver();

        // The creation timestamp is set only when no Gsid was stored before, so replacing an
        // existing Gsid keeps its original timestamp.
        if (TextUtils.isEmpty(getGsid(context))) {
            setGsidCreateTst(context, Calendar.getInstance().getTimeInMillis());
        }
        WAStats.setGsid(context, sid);

        notifyLoadGsidListeners();
    }

    /**
     * Any running load is cancelled first; the cached value from preferences is usable right away
     * while the task fetches a fresh one.
     */
    private void loadAaid() {
        cancelAaidLoading();
        sAaid = getSharedPreferences(context).getString(PREFERENCE_AAID, "");
        mAaidListener = new InnerAaidListener();
        mAaidTask = new AaidLoadTask(context, mAaidListener);
        mAaidTask.execute();
    }

    private void cancelAaidLoading() {
        mAaidListener = null;
        if (mAaidTask != null) {
            mAaidTask.cancel(true);
            mAaidTask = null;
        }
    }

    /**
     * Null until the first loadAaid runs, and "" when nothing is stored or the last load failed.
     */
    static String getAaid() {
        return sAaid;
    }

    private class InnerAaidListener implements IAaidListener {
        @Override
        public void onSuccess(String aaid) {
            onAaidChanged(aaid);
        }

        @Override
        public void onError() {
            onAaidChanged("");
        }

        /**
         * A failure stores "" over the earlier value; clearing the task fields keeps
         * cancelAaidLoading from cancelling a task that has already finished.
         */
        private void onAaidChanged(String aaid) {
            getSharedPreferences(context).edit()
                    .putString(PREFERENCE_AAID, aaid).apply();
            sAaid = aaid;
            mAaidListener = null;
            mAaidTask = null;
        }
    }

    private class OnConnectivityChangeListener implements Connectivity.OnNetworkChangedListener {
        @Override
        public void onDataConnectionChange(Connectivity.ConnectionType currentType) {
            if (mCurrentConnectionType != currentType) {
                mCurrentConnectionType = currentType;

                // The type is recorded even for none, so returning to the same type counts as a
                // change: wifi, none, wifi queues two requests, not one.
                if (currentType != Connectivity.ConnectionType.none) { // Log only type, not sending messages without connection
                    addConnectionChange();
                }
            }
        }

        @Override
        public void onNetworkTypeChanged(int networkType) {
        }

        @Override
        public void onPhoneCellLocationChanged(int id, int lac) {
        }
    }
}
