/*
 * A single process-wide receiver that reruns Killswitch.init once connectivity first appears after
 * an offline start. Killswitch.init also calls trigger when it starts online, so only the first
 * transition to connected runs init; later broadcasts are ignored. The singleton keeps the app
 * name from its first creation.
 */
package cz.obrirel.killswitch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkChangeReceiver extends BroadcastReceiver {

    private static NetworkChangeReceiver sInstance;

    /**
     * Later calls with a different appName still return the first instance and name.
     */
    public static NetworkChangeReceiver getInstance(String appName) {
        if (sInstance == null) {
            sInstance = new NetworkChangeReceiver(appName);
        }

        return sInstance;
    }

    final String appName;
    boolean mConnected;
    boolean mTriggered;

    public boolean isTriggered() {
        return mTriggered;
    }

    public void trigger() {
        mConnected = true;
        mTriggered = true;
    }

    private NetworkChangeReceiver(String appName) {
        this.appName = appName;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final boolean connectionAvailable = ConnectionChecker.isNetworkAvailable(context);
        if (!mConnected && connectionAvailable) {
            // prevents multiple triggers

            trigger();
            // The listener is passed through only if it has not been resolved or collected yet.
            Killswitch.init(context.getApplicationContext(), appName, Killswitch.sListenerReference != null ? Killswitch.sListenerReference.get() : null);
        }
    }
}
