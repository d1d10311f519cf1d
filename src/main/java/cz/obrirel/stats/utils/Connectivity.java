/*
 * Wraps the Wi-Fi, telephony and connectivity system services to describe the device's current
 * networks and to report their changes. getConnectivityItems gathers Wi-Fi scan results and the
 * current GSM cell into maps keyed by the public key constants. An inner PhoneStateListener keeps
 * the latest signal strength and detects network type changes, and a BroadcastReceiver reacts to
 * connectivity broadcasts. Both feed the synchronized dispatch methods that notify registered
 * OnNetworkChangedListener instances. onStart/onStop attach and detach the receiver,
 * onPause/onResume suspend and restore phone listening, and clearInstance stops listening and
 * drops the shared instance.
 */
package cz.obrirel.stats.utils;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@SuppressLint("MissingPermission")
public class Connectivity {

    public static String LOGTAG = "WebConnectivity";
    /**
     * Set by ConnectionReceiver to the negation of EXTRA_NO_CONNECTIVITY; it reads true until the
     * first broadcast arrives.
     */
    public static boolean IS_CONNECTED = true;

    /**
     * Map keys used in the items built by getWifiObjects and getGSMConnection.
     */
    public static String PHONE_OPERATOR_ID = "op";
    public static String CONNECTION_TYPE = "type";

    public static String WIFI_BSSID = "bssid";
    public static String WIFI_SSID = "ssid";
    public static String WIFI_SECURITY = "security";

    public static String GSM_LOCATION_AREA_CODE = "lac";
    public static String GSM_CELL_ID = "cid";

    public static String CONNECTION_SIGNAL_STRENGTH = "strength";

    /**
     * Values stored under CONNECTION_TYPE so a consumer can tell Wi-Fi items from cell items.
     */
    private static final String TYPE_WIFI = "wifi";
    private static final String TYPE_BTS = "bts";

    /**
     * Result codes returned by NetworkTypeChecker.checkNetworkType.
     */
    public static final int NETWORK_OTHER = 1;
    public static final int NETWORK_2G = 2;
    public static final int NETWORK_3G = 3;
    public static final int NETWORK_WIFI = 4;
    
    public enum ConnectionType {
        wifi,
        cellular,
        none
    }

    private ConnectionReceiver mConnectivityReceiver;

    private boolean mListenPhoneState = true;

    private WifiManager mWifiManager;
    private TelephonyManager mTelephonyManager;
    private int mPhoneSignalStrength;
    /**
     * Bitmask of PhoneStateListener events passed to listen. It starts with signal strength, and
     * registerNetworkChangeListener adds cell location. onResume re-applies the whole mask.
     */
    private int mActivePhoneStateListeners;
    /**
     * Stays null when the two-argument constructor gets false, and every method that touches it
     * checks for null first, so such an instance never listens to phone state.
     */
    private InternalPhoneStateListener mInternalPhoneStateListener;
    private ConnectivityManager mConnectivityManager;
    /**
     * Last seen telephony network type; onCellLocationChanged compares against it so listeners
     * hear only real changes.
     */
    private int mNetworkType;
    /**
     * Updated by onNewConnection and onNoConnection; reads none until the first connectivity event
     * or listener registration.
     */
    private ConnectionType mCurrentConnectionType = ConnectionType.none;

    private LinkedList<OnNetworkChangedListener> mOnNetworkTypeChangedListeners = new LinkedList<OnNetworkChangedListener>();

    // singleton
    private static Connectivity sMyselfInstance;

    /**
     * Always listens for signal strength; mListenPhoneState keeps its default true.
     */
    public Connectivity(Context pContext) {
        mWifiManager = (WifiManager) pContext.getSystemService(Context.WIFI_SERVICE);
        mTelephonyManager = (TelephonyManager) pContext.getSystemService(Context.TELEPHONY_SERVICE);
        mActivePhoneStateListeners = PhoneStateListener.LISTEN_SIGNAL_STRENGTH;
        mInternalPhoneStateListener = new InternalPhoneStateListener();
        mTelephonyManager.listen(mInternalPhoneStateListener, mActivePhoneStateListeners);
        mNetworkType = mTelephonyManager.getNetworkType();
        mConnectivityManager = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * With pListenPhoneState false the mask stays 0 and no listener is created, so
     * getPhoneSignalStrength stays 0 and cell location callbacks never arrive.
     */
    public Connectivity(Context pContext, boolean pListenPhoneState) {
        mWifiManager = (WifiManager) pContext.getSystemService(Context.WIFI_SERVICE);
        mConnectivityManager = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        mTelephonyManager = (TelephonyManager) pContext.getSystemService(Context.TELEPHONY_SERVICE);
        mNetworkType = mTelephonyManager.getNetworkType();
        mListenPhoneState = pListenPhoneState;
        if (mListenPhoneState) {
            mActivePhoneStateListeners = PhoneStateListener.LISTEN_SIGNAL_STRENGTH;
            mInternalPhoneStateListener = new InternalPhoneStateListener();
            mTelephonyManager.listen(mInternalPhoneStateListener, mActivePhoneStateListeners);
        }
    }

    /**
     * Only the context given on the first call is used; later calls return the same instance
     * whatever context they pass.
     */
    public static Connectivity getInstance(Context pContext) {
        if (sMyselfInstance == null) {
            sMyselfInstance = new Connectivity(pContext);
        }
        return sMyselfInstance;
    }

    /**
     * Stops phone state listening before dropping the instance, so the next getInstance builds a
     * fresh one.
     */
    public static void clearInstance() {
        if (sMyselfInstance != null) {
            sMyselfInstance.clear();
            sMyselfInstance = null;
        }
    }

    private void clear() {
        if (mInternalPhoneStateListener != null) {
            mTelephonyManager.listen(mInternalPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    public WifiManager getWifiManager() {
        return mWifiManager;
    }

    public TelephonyManager getTelephonyManager() {
        return mTelephonyManager;
    }

    public synchronized int getPhoneSignalStrength() {
        return mPhoneSignalStrength;
    }

    /**
     * Ziska za pomoci android systemoveho provideru aktualni spojeni do pole HashMap. Obsahuje nalezene wifi site a/nebo bts.
     * 
     * @return Pole HashMap, nebo null, pokud neni zadne spojeni k dispozici.
     */
    public synchronized Object[] getConnectivityItems() {
        // Wi-Fi items come first and the GSM item is appended last. For example, 3 scan results
        // plus a GSM cell give length 4 with the GSM map at index 3. With Wi-Fi on and no results
        // or cell, the result is an empty array; with Wi-Fi off and no cell, it is null.
        Object[] tTemp = null;
        if (mWifiManager.isWifiEnabled()) {
            Object[] tWifi = getWifiObjects();
            Object tGSM = getGSMConnection();
            if (tGSM != null) {
                tTemp = new Object[tWifi.length + 1];
                tTemp[tWifi.length] = tGSM;
            } else {
                tTemp = new Object[tWifi.length];
            }
            System.arraycopy(tWifi, 0, tTemp, 0, tWifi.length);

        } else {
            Object tGSM = getGSMConnection();
            if (tGSM != null) {
                tTemp = new Object[1];
                tTemp[0] = tGSM;
            }
        }
        return tTemp;
    }

    public synchronized Object[] getWifiObjects() {
        // Each scan result becomes a map of type, BSSID, SSID, capability string and the absolute
        // level, so a level of -67 dBm is stored as 67.
        List<ScanResult> tWifiResults = mWifiManager.getScanResults();
        if (tWifiResults != null && tWifiResults.size() > 0) {
            Object[] tWifi = new Object[tWifiResults.size()];
            int i = 0;
            for (ScanResult tWifiResult : tWifiResults) {
                Map<String, Object> tWifiItem = new HashMap<String, Object>();
                tWifiItem.put(CONNECTION_TYPE, TYPE_WIFI);
                tWifiItem.put(WIFI_BSSID, tWifiResult.BSSID);
                tWifiItem.put(WIFI_SSID, tWifiResult.SSID);
                tWifiItem.put(WIFI_SECURITY, tWifiResult.capabilities);
                tWifiItem.put(CONNECTION_SIGNAL_STRENGTH, Math.abs(tWifiResult.level));
                tWifi[i] = tWifiItem;
                i++;
            }
            return tWifi;
        }
        // An empty array rather than null lets getConnectivityItems use its length directly.
        return new Object[0];
    }

    public synchronized Object getGSMConnection() {
        // Non-GSM phone types yield null, as does a missing cell location.
        if (mTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
            GsmCellLocation tLocation = (GsmCellLocation) mTelephonyManager.getCellLocation();
            if (tLocation != null) {
                Map<String, Object> tGSMItem = new HashMap<String, Object>();
                // Stays -1 when the operator string is empty; otherwise the numeric operator code
                // is parsed as an integer, so leading zeros are lost.
                int operator = -1;
                if (!mTelephonyManager.getNetworkOperator().equals("")) {
                    operator = Integer.valueOf(mTelephonyManager.getNetworkOperator());
                }
                tGSMItem.put(CONNECTION_TYPE, TYPE_BTS);
                tGSMItem.put(PHONE_OPERATOR_ID, operator);
                tGSMItem.put(GSM_CELL_ID, tLocation.getCid());
                tGSMItem.put(GSM_LOCATION_AREA_CODE, tLocation.getLac());
                // Latest value from onSignalStrengthChanged, or 0 if no callback has arrived yet.
                tGSMItem.put(CONNECTION_SIGNAL_STRENGTH, mPhoneSignalStrength);

                return tGSMItem;
            }
        }
        return null;
    }

    public synchronized int getNetworkType() {
        return mTelephonyManager.getNetworkType();
    }

    public synchronized String getOperatorId() {
        return mTelephonyManager.getNetworkOperator();
    }

    public synchronized String getOperatorName() {
        return mTelephonyManager.getNetworkOperatorName();
    }

    /**
     * Zaregistruje posluchace zmen site (zapinani/vypinani GPRS/3G/Wifi atp.).
     * 
     * @param pOnNetworkChangeListener
     * @deprecated Vyuzit metody register a unregister.
     */
    @Deprecated
    public void setOnNetworkChangeListener(OnNetworkChangedListener pOnNetworkChangeListener) {
        registerNetworkChangeListener(pOnNetworkChangeListener);
    }

    /**
     * Unregisters any earlier receiver first, so repeated onStart calls leave only one receiver
     * registered for CONNECTIVITY_ACTION.
     */
    public void onStart(Context pContext) {
        if (mConnectivityReceiver != null) {
            pContext.unregisterReceiver(mConnectivityReceiver);
        }
        mConnectivityReceiver = new ConnectionReceiver();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        pContext.registerReceiver(mConnectivityReceiver, filter);
    }

    /**
     * Nulling the field makes a second onStop a no-op.
     */
    public void onStop(Context pContext) {
        if (mConnectivityReceiver != null) {
            pContext.unregisterReceiver(mConnectivityReceiver);
            mConnectivityReceiver = null;
        }
    }

    public void onPause() {
        // pozastavi odposlouchavani stavu telefonu, onResume jej obnovi
        if (mInternalPhoneStateListener != null) {
            mTelephonyManager.listen(mInternalPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Restores the current mask, including cell location if a listener has been registered since
     * construction.
     */
    public void onResume() {
        if (mInternalPhoneStateListener != null) {
            mTelephonyManager.listen(mInternalPhoneStateListener, mActivePhoneStateListeners);
        }
    }

    /**
     * Records the loss and tells every listener the connection type is now none.
     */
    private void onNoConnection() {
        mCurrentConnectionType = ConnectionType.none;
        onDataConnectionChange(ConnectionType.none);
    }

    /**
     * A null info still sets the type to none but notifies nobody. Otherwise all listeners get the
     * data connection type and then the current telephony network type.
     */
    private void onNewConnection(NetworkInfo pNetworkInfo) {
        mCurrentConnectionType = resolveConnectionType(pNetworkInfo);
        if (pNetworkInfo != null) {
            onDataConnectionChange(mCurrentConnectionType);
            onNetworkTypeChanged(mTelephonyManager.getNetworkType());
        }
    }

    /**
     * Intentionally empty: when the broadcast network went down but another is still active,
     * listeners are not notified.
     */
    private void onConnectionReplaced(NetworkInfo pNetworkInfo) {
    }

    /**
     * Counts a network that is still connecting as connected.
     */
    public boolean isConnected() {
        NetworkInfo activeNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
            return true;
        } else {
            return false;
        }
    }

    public ConnectionType getCurrentConnectionType() {
        return mCurrentConnectionType;
    }

    /**
     * Zaregistruje hodnotu typu OnNetworkChangedListener, pres ni na zmene pripojeni pak bude notifikovano.
     * 
     * @param pListener
     */
    public synchronized void registerNetworkChangeListener(OnNetworkChangedListener pListener) {
        // Null is ignored, and the same listener added twice is notified twice. Adding cell
        // location to the mask makes InternalPhoneStateListener receive onCellLocationChanged.
        if (pListener != null) {
            mOnNetworkTypeChangedListeners.add(pListener);
            // posle novemu posluchaci aktualni stav
            if (mInternalPhoneStateListener != null) {
                mActivePhoneStateListeners |= PhoneStateListener.LISTEN_CELL_LOCATION;
                mTelephonyManager.listen(mInternalPhoneStateListener, mActivePhoneStateListeners);
                // Only the new listener gets this. onNewConnection below then notifies every
                // listener, so with an active network the new one hears the network type twice.
                pListener.onNetworkTypeChanged(mTelephonyManager.getNetworkType());

            }
            onNewConnection(mConnectivityManager.getActiveNetworkInfo());
        }
    }

    /**
     * Odregistruje zmenu pripojeni.
     * 
     * @param pListener Zadana instance viz metoda registerNetworkChangeListener.
     */
    public synchronized void unregisterNetworkChangeListener(OnNetworkChangedListener pListener) {
        if (pListener != null) {
            // Removes only the first occurrence if the listener was registered more than once.
            mOnNetworkTypeChangedListeners.remove(pListener);
        }
    }

    /**
     * Oznami vsem registrovanym posluchacum zmenu typu site.
     * 
     * @param pNetworkType - Typ site z TelephonyManager.
     */
    public final synchronized void onNetworkTypeChanged(int pNetworkType) {
        // The listener list is iterated while the lock is held, so a callback must not register or
        // unregister listeners on this same thread.
        for (OnNetworkChangedListener tListener : mOnNetworkTypeChangedListeners) {
            tListener.onNetworkTypeChanged(pNetworkType);
        }
    }

    public final synchronized void onPhoneCellLocationChanged(int pNetworkType, int pPhoneSignalStrength) {
        for (OnNetworkChangedListener tListener : mOnNetworkTypeChangedListeners) {
            tListener.onPhoneCellLocationChanged(pNetworkType, pPhoneSignalStrength);
        }
    }

    public final synchronized void onDataConnectionChange(ConnectionType newConnectionType) {
        for (OnNetworkChangedListener tListener : mOnNetworkTypeChangedListeners) {
            tListener.onDataConnectionChange(newConnectionType);
        }
    }
    
    /** Vraci typ aktualniho datoveho pripojeni. */
    public static ConnectionType getCurrentConnectionType(Context pContext) {
        // Static variant that queries the system directly and ignores any instance state.
        ConnectivityManager connectivityManager = (ConnectivityManager) pContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return resolveConnectionType(activeNetworkInfo);
    }

    /**
     * Null maps to none. Wi-Fi, Bluetooth and Ethernet map to wifi, and every other type,
     * including mobile, maps to cellular.
     */
    public static ConnectionType resolveConnectionType(NetworkInfo pNetworkInfo) {
        if (pNetworkInfo == null) {
            return ConnectionType.none;
        }
        int tConnectionType = pNetworkInfo.getType();
        switch (tConnectionType) {
        case ConnectivityManager.TYPE_WIFI:
        case ConnectivityManager.TYPE_BLUETOOTH:
        case ConnectivityManager.TYPE_ETHERNET:
            return ConnectionType.wifi;
        default:
            return ConnectionType.cellular;
        }
    }

    /** Prevede typ site z TelephonyManager na String */
    public static String networkTypeToString(int pNetworkType) {
        // Codes not listed, including NETWORK_TYPE_UNKNOWN, map to "UNKNOWN".
        switch (pNetworkType) {
        case TelephonyManager.NETWORK_TYPE_1xRTT:
            return "1xRTT";
        case TelephonyManager.NETWORK_TYPE_CDMA:
            return "CDMA";
        case TelephonyManager.NETWORK_TYPE_EDGE:
            return "EDGE";
        case TelephonyManager.NETWORK_TYPE_EVDO_0:
            return "EVDO_0";
        case TelephonyManager.NETWORK_TYPE_EVDO_A:
            return "EVDO_A";
        case TelephonyManager.NETWORK_TYPE_EVDO_B:
            return "EVDO_B";
        case TelephonyManager.NETWORK_TYPE_GPRS:
            return "GPRS";
        case TelephonyManager.NETWORK_TYPE_HSDPA:
            return "HSDPA";
        case TelephonyManager.NETWORK_TYPE_HSPA:
            return "HSPA";
        case TelephonyManager.NETWORK_TYPE_HSUPA:
            return "HSUPA";
        case TelephonyManager.NETWORK_TYPE_IDEN:
            return "IDEN";
        case TelephonyManager.NETWORK_TYPE_UMTS:
            return "UMTS";
        case TelephonyManager.NETWORK_TYPE_EHRPD:
            return "EHRPD";
        case TelephonyManager.NETWORK_TYPE_HSPAP:
            return "HSPAP";
        case TelephonyManager.NETWORK_TYPE_LTE:
            return "LTE";
        default:
            return "UNKNOWN";
        }
    }

    private class ConnectionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                boolean tConnected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                Connectivity.IS_CONNECTED = tConnected;
                NetworkInfo tNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                // Three cases: the network in the broadcast is up or coming up; it went down while
                // another network is still active; or nothing is left.
                if (tNetworkInfo.isConnectedOrConnecting()) {
                    onNewConnection(tNetworkInfo);
                } else if (isConnected()) {
                    onConnectionReplaced(tNetworkInfo);
                } else {
                    onNoConnection();
                }
            }
        }
    }

    private class InternalPhoneStateListener extends PhoneStateListener {

        @Override
        public void onDataConnectionStateChanged(int pState) {
        }

        @Override
        public void onSignalStrengthChanged(int pAsu) {
            // Converts ASU to a positive dBm magnitude using dBm = 2 * asu - 113, so asu 20 gives
            // -73 dBm, stored as 73.
            mPhoneSignalStrength = Math.abs(pAsu * 2 - 113);
        }

        @Override
        public void onCellLocationChanged(CellLocation pLocation) {
            // A cell change without a network type change notifies nobody.
            int networkType = mTelephonyManager.getNetworkType();
            if (networkType != mNetworkType) {
                mNetworkType = networkType;
                onNetworkTypeChanged(mNetworkType);
                onPhoneCellLocationChanged(mNetworkType, mPhoneSignalStrength);
            }
        }
    }

    /**
     * Listener pro sledovani zmen site a datoveho pripojeni.
     */
    public interface OnNetworkChangedListener {
        void onNetworkTypeChanged(int newNetworkType);
        void onPhoneCellLocationChanged(int pNewNetworkType, int pPhoneSignalStrength);
        void onDataConnectionChange(ConnectionType newConnectionType);
    }
    /** Vybira prevodnik typu site podle verze systemu. */
    public abstract static class NetworkTypeChecker {
        /**
         * The SDK string is parsed as an integer. Versions below ECLAIR_MR1 get
         * NetworkTypeChecker4, and all others get NetworkTypeChecker7.
         */
        public static NetworkTypeChecker getInstance() {
            if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR_MR1) {
                return new NetworkTypeChecker4();
            } else {
                return new NetworkTypeChecker7();
            }
        }
        /**
         * Prevede typ site z TelephonyManager na jednu z hodnot NETWORK_2G, NETWORK_3G
         * nebo NETWORK_OTHER.
         */
        public abstract int checkNetworkType(int tRawNetworkType);
    }
    /** Instance pro API nizsi nez 7 */
    public static class NetworkTypeChecker4 extends NetworkTypeChecker {
        @Override
        public int checkNetworkType(int tRawNetworkType) {
            // GPRS and EDGE map to 2G, UMTS, EVDO_0 and EVDO_A map to 3G, and anything else maps
            // to NETWORK_OTHER.
            switch (tRawNetworkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return NETWORK_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return NETWORK_3G;
            default:
                return NETWORK_OTHER;
            }
        }
    }
    /** Instance pro vsechny vyssi verze. */
    public static class NetworkTypeChecker7 extends NetworkTypeChecker {
        @Override
        public int checkNetworkType(int tRawNetworkType) {
            // Also counts HSDPA, HSUPA and HSPA as 3G; types such as LTE and HSPAP still fall to
            // NETWORK_OTHER.
            switch (tRawNetworkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return NETWORK_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return NETWORK_3G;
            default:
                return NETWORK_OTHER;
            }
        }
    }
}
