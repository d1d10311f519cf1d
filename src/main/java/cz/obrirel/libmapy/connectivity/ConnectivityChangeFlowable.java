/*
 * Turns Android connectivity broadcasts into an RxJava Flowable. subscribe stores the emitter and
 * the system ConnectivityManager, emits the current state at once, then registers this object as a
 * receiver for connectivity-change broadcasts. Each broadcast makes onReceive read the active
 * network and emit a ConnectivityInfo that also carries the previously connected type. Cancelling
 * unregisters the receiver and clears the emitter and manager, and onReceive checks both before
 * emitting.
 */
package cz.obrirel.libmapy.connectivity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;

import io.reactivex.functions.Cancellable;

public class ConnectivityChangeFlowable extends BroadcastReceiver implements FlowableOnSubscribe<ConnectivityInfo> {
    private ConnectivityManager mConnectivityManager;
    private Context mContext;
    /**
     * Type of the last network seen connected, or -1 until one is seen; it is kept across
     * disconnections so later emissions can report it.
     */
    private int mLastActiveType = -1;
    private FlowableEmitter<ConnectivityInfo> mEmitter;

    ConnectivityChangeFlowable(Context hostActivity) {
        // The receiver is registered on this context and stays registered until cancellation, so
        // an Activity context is rejected.
        if (hostActivity instanceof Activity) {
            throw new RuntimeException("Please, don't use activity as Context. Use application context instead, it reduces leak possibility ;)");
        }
        mContext = hostActivity;
    }

    private void disconnect() {
        Log.i(getClass().getSimpleName(), "Disconnecting...");
        mContext.unregisterReceiver(this);
        mEmitter = null;
        mConnectivityManager = null;
    }

    public void onReceive(Context context, Intent intent) {
        // Reads each field once, so the null checks and the later use see the same values even if
        // disconnect clears the fields meanwhile.
        final FlowableEmitter<ConnectivityInfo> emitter = mEmitter;
        final ConnectivityManager connectivityManager = mConnectivityManager;
        if (emitter != null && connectivityManager != null &&
                ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) &&
                !emitter.isCancelled()
                ) {
            // Captured before any update, so the emission carries the previous type: moving from
            // wifi to mobile emits the mobile type with wifi as the last type.
            int lastType = mLastActiveType;
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            Log.i(getClass().getSimpleName(), "New info received " + networkInfo);
            if (networkInfo != null) {
                emitter.onNext(new ConnectivityInfo(networkInfo.isConnected(), networkInfo.getType(), lastType));
            } else {
                // No active network gives a disconnected info with type -1.
                emitter.onNext(new ConnectivityInfo(false, -1, lastType));
            }
            // Only a connected network updates the last type, so a disconnected entry leaves it as
            // it was.
            if (networkInfo != null && networkInfo.isConnected()) {
                mLastActiveType = networkInfo.getType();
            }
        }
    }

    @Override
    public void subscribe(final FlowableEmitter<ConnectivityInfo> e) {
        Log.i(getClass().getSimpleName(), "Subscribing...");
        mEmitter = e;
        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current state is emitted before registering, so a subscriber gets a value right
        // away, always with -1 as the last type.
        final NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            mEmitter.onNext(new ConnectivityInfo(networkInfo.isConnected(), networkInfo.getType(), -1));
            if (networkInfo.isConnected()) {
                mLastActiveType = networkInfo.getType();
            }
        } else {
            mEmitter.onNext(new ConnectivityInfo(false, -1, -1));
        }
        // The cancellable added next runs disconnect, which undoes this registration.
        mContext.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        e.setCancellable(new Cancellable() {
            @Override
            public void cancel() throws Exception {
                disconnect();
            }
        });
    }
}
