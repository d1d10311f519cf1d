/*
 * Runs the startup kill-switch check and reports one outcome to an optional listener. init saves
 * the app name and, unless a stored next-check time is still in the future, starts a background
 * request. The request's answer comes back through onResponse, which saves the next-check time and
 * the info throttling data. It then opens KillswitchActivity for any response except Run. The
 * static listener reference is shared with KillswitchActivity and NetworkChangeReceiver, and the
 * first resolved result clears it, so later results go nowhere.
 */
package cz.obrirel.killswitch;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import cz.obrirel.killswitch.model.AbstractResponse;
import cz.obrirel.killswitch.model.Action;
import cz.obrirel.killswitch.model.Info;
import cz.obrirel.killswitch.model.Run;

import java.lang.ref.WeakReference;

public class Killswitch implements KillswitchTask.IResonseListener {

    public enum Result {
        REQUEST_FAILED, INFO_CANCELLED, RESPONSE_RUN, ACTION_DIE, TTL_NOT_EXPIRED, SHOW_EVERY_NOT_EXPIRED
    }

    public static void init(Context context, final String appName) {
        init(context, appName, null);
    }

    static WeakReference<KillswitchListener> sListenerReference;
    private WeakReference<Context> mContextRef;

    private KillswitchTask mKillSwitchTask;

    public static void init(Context context, final String appName, KillswitchListener listener) {

        // Later steps use this application context: the Killswitch instance keeps it, and it
        // starts KillswitchActivity with FLAG_ACTIVITY_NEW_TASK.
        context = context.getApplicationContext();

        // This must come before any other Preferences call so that they read and write the app's
        // own preferences file.
        Preferences.setAppName(context, appName);
        // The listener is held only weakly, so the caller must keep its own reference or every
        // callback is silently skipped.
        sListenerReference = new WeakReference<>(listener);
        if (!ConnectionChecker.isNetworkAvailable(context)) {
            // no network register broadcast
            ConnectionChecker.registerReceiver(context, appName);
        } else {
            // before init we have to mark that connectivity was on
            NetworkChangeReceiver.getInstance(appName).trigger();
        }

        // The stored version defaults to 0 and getVersionCode returns Integer.MIN_VALUE on
        // failure, so a failed lookup never clears anything. Clearing before the TTL test resets
        // nextCheck to 0, so an upgrade from version 11 to 12 always forces an online check.
        if (getVersionCode(context) > Preferences.getBuildVersion(context)) {
            // new version installed - forget everything
            Preferences.clearAll(context);
        }

        // nextCheck defaults to 0, so the first run always goes online.
        if ((System.currentTimeMillis()) > Preferences.getNextCheck(context)) {
            // TTL expired - time to check online
            new Killswitch(context).checkKillSwitch(appName);
        } else {
            notifyKillswitchResolved(Result.TTL_NOT_EXPIRED);
        }
    }

    /**
     * KillswitchTask.buildURL reads this to choose the test URL key, so it must be set before init
     * to affect the request.
     */
    static boolean sForceTestEnvironment = false;

    public static void forceTestEnvironment() {
        sForceTestEnvironment = true;
    }

    /**
     * On any failure it prints the stack trace and returns Integer.MIN_VALUE, which is also sent
     * as the app_version query value.
     */
    static int getVersionCode(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();

            return packageManager.getPackageInfo(packageName, 0).versionCode;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return Integer.MIN_VALUE;
    }

    private Killswitch(Context context) {
        mContextRef = new WeakReference<>(context);
        // The task keeps this instance as its listener, so onResponse and onRequestFail run on the
        // task's worker thread.
        mKillSwitchTask = new KillswitchTask(this, mContextRef.get());
    }

    private void checkKillSwitch(String appName) {
        mKillSwitchTask.runTask(appName);
    }

    /**
     * Returns false only when an Info response should not be shown yet. The TTL and build version
     * are stored in every case. With showEvery at one hour, the same JSON stored and nextInfo 30
     * minutes ahead, nothing is shown and SHOW_EVERY_NOT_EXPIRED is reported. A changed payload is
     * shown at once.
     */
    private boolean persistResponseInfo(AbstractResponse response) {

        Context ctx = mContextRef.get();

        final long now = System.currentTimeMillis();
        Preferences.setNextCheck(ctx, now + response.getTtlInMillis());
        Preferences.setBuildVersion(ctx, getVersionCode(ctx));

        if (response instanceof Info) {
            Info info = (Info) response;
            long nextInfo = Preferences.getNextInfo(ctx);
            String json = Preferences.getInfoJson(ctx);
            String otherJson = info.toJSON();

            // On the first Info the stored JSON is null, equals returns false, and the info is
            // shown.
            boolean samePayload = otherJson.equals(json);

            if (now > nextInfo || !samePayload) {
                Preferences.setNextInfo(ctx, now + info.getShowEveryInMillis());
                Preferences.setInfoJson(ctx, info.toJSON());
            } else {
                notifyKillswitchResolved(Result.SHOW_EVERY_NOT_EXPIRED);
                return false;
            }
        } else {
            // Any non-Info response resets the throttle, so the next Info is shown at once.
            Preferences.setNextInfo(ctx, 0);
        }

        return true;
    }

    @Override
    public void onResponse(final AbstractResponse response) {

        if (persistResponseInfo(response)) {
            showDialogActivity(response);
        }
    }

    @Override
    public void onRequestFail() {
        notifyKillswitchResolved(Result.REQUEST_FAILED);
    }

    /**
     * Unlike notifyKillswitchResolved, this leaves the listener in place, so a click is followed
     * by a resolved result.
     */
    static void notifyActionClicked(Action action) {
        if (sListenerReference != null && sListenerReference.get() != null) {
            sListenerReference.get().onActionClicked(action);
        }
    }

    /**
     * Delivers at most one result: after the first delivery the reference is nulled. If the
     * listener was already collected, nothing is delivered and the reference stays.
     */
    static void notifyKillswitchResolved(Result result) {
        if (sListenerReference != null && sListenerReference.get() != null) {
            sListenerReference.get().onKillswitchResolved(result);
            sListenerReference.clear();
            sListenerReference = null;
        }
    }

    private void showDialogActivity(AbstractResponse response) {

        // A Run response, or a lost context, resolves as RESPONSE_RUN without any UI. The activity
        // reads the response back with getParcelableExtra.
        if (mContextRef.get() != null && !(response instanceof Run)) {

            Intent intent = new Intent();
            intent.setClass(mContextRef.get(), KillswitchActivity.class);
            intent.setAction(KillswitchActivity.class.getName());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(KillswitchActivity.KEY_RESPONSE, response);
            mContextRef.get().startActivity(intent);
        } else {
            notifyKillswitchResolved(Result.RESPONSE_RUN);
        }
    }
}
