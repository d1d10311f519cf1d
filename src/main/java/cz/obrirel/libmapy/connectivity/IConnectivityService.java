package cz.obrirel.libmapy.connectivity;

import io.reactivex.Flowable;

public interface IConnectivityService {
    /**
     * Wifi also covers Bluetooth and Ethernet; None means there is no active network.
     */
    public enum ConnectionType {
        Wifi, Cellular, None
    }

    /**
     * Flowable that provides information about current connectivity state after subscription as well as any connectivity changes afterwards.
     */
    Flowable<ConnectivityInfo> getConnectivityChangeFlowable();

    /**
     * Returns current connection type.
     */
    ConnectionType getCurrentConnectionType();

    /**
     * Returns true if there is an active connection with open data link.
     */
    boolean isConnected();
}
