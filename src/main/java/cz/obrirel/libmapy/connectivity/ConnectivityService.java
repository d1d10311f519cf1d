package cz.obrirel.libmapy.connectivity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import m5.a_2;
import m5.c_2;

public class ConnectivityService implements IConnectivityService {
    private Context mContext;
    private c_2<ConnectivityInfo> mConnectivityChangeFlowable;

    public ConnectivityService(Context context) {
        mContext = context;
        mConnectivityChangeFlowable = createConnectivityChangeFlowable();
    }

    private c_2<ConnectivityInfo> createConnectivityChangeFlowable() {
        // Built once in the constructor, so every getConnectivityChangeFlowable call returns the
        // same object.
        return c_2.g(new ConnectivityChangeFlowable(mContext), a_2.LATEST).p().A();
    }

    /**
     * Checks only the type, not isConnected, so a present but disconnected network still maps to
     * Wifi or Cellular. Bluetooth and Ethernet count as Wifi, and every other type counts as
     * Cellular.
     */
    private static ConnectionType resolveConnectionType(NetworkInfo activeNetworkInfo) {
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

    public c_2<ConnectivityInfo> getConnectivityChangeFlowable() {
        return mConnectivityChangeFlowable;
    }

    /**
     * Lint check suppressed; getActiveNetworkInfo still needs the network state permission in the
     * manifest.
     */
    @SuppressLint("MissingPermission")
    public ConnectionType getCurrentConnectionType() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        return resolveConnectionType(connectivityManager.getActiveNetworkInfo());
    }

    public boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // A null info means there is no active network.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
