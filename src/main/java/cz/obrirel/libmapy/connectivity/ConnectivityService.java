/*
 * Offers connectivity both as a shared stream and as one-off queries. The stream is built once in
 * the constructor, and publish().refCount() shares one ConnectivityChangeFlowable among all
 * subscribers. Its receiver is registered on the first subscription and unregistered when the last
 * subscriber cancels. The queries ask the system ConnectivityManager again on each call.
 */
package cz.obrirel.libmapy.connectivity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

public class ConnectivityService implements IConnectivityService {
    private Context mContext;
    private Flowable<ConnectivityInfo> mConnectivityChangeFlowable;

    public ConnectivityService(Context context) {
        mContext = context;
        mConnectivityChangeFlowable = createConnectivityChangeFlowable();
    }

    private Flowable<ConnectivityInfo> createConnectivityChangeFlowable() {
        // LATEST keeps only the newest pending info when a subscriber falls behind.
        return Flowable.create(new ConnectivityChangeFlowable(mContext), BackpressureStrategy.LATEST).publish().refCount();
    }

    private static ConnectionType resolveConnectionType(NetworkInfo activeNetworkInfo) {
        // A null network maps to None. Wifi, bluetooth and ethernet map to Wifi, and every other
        // type, for example mobile, maps to Cellular. The type is taken whether or not the network
        // is connected.
        if (activeNetworkInfo == null) return ConnectionType.None;
        switch (activeNetworkInfo.getType()) {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_BLUETOOTH:
            case ConnectivityManager.TYPE_ETHERNET:
                return ConnectionType.Wifi;
            default:
                return ConnectionType.Cellular;
        }
    }

    public Flowable<ConnectivityInfo> getConnectivityChangeFlowable() {
        return mConnectivityChangeFlowable;
    }

    @SuppressLint("MissingPermission")
    public ConnectionType getCurrentConnectionType() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        return resolveConnectionType(connectivityManager.getActiveNetworkInfo());
    }

    public boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // Both a missing active network and one that is not connected count as not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
