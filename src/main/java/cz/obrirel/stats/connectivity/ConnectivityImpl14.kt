/*
 * Reads connection state from ConnectivityManager's active network and reports changes by
 * listening for the CONNECTIVITY_ACTION broadcast. Neither property caches anything: each read
 * queries the active network again. The receiver passes such a fresh read to the callback rather
 * than data taken from the intent.
 */
package cz.obrirel.stats.connectivity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo

class ConnectivityImpl14(context: Context, connectionChangeCallback: (Connectivity.ConnectionType) -> Unit) : ConnectivityImpl(context, connectionChangeCallback) {

	// Implementation fields

	private val connectivityReceiver = ConnectivityReceiver()

	override val connectionType: Connectivity.ConnectionType
		get() {
			return resolveConnectionType(connectivityManager.activeNetworkInfo)
		}

	override val isConnected: Boolean
		get() {
			return connectionType != Connectivity.ConnectionType.None
		}

	private fun resolveConnectionType(networkInfo: NetworkInfo?): Connectivity.ConnectionType {
		// A missing active network, or one that is not yet connected, counts as None, and this is
		// the only path that yields None.
		if (networkInfo == null || !networkInfo.isConnected) {
			return Connectivity.ConnectionType.None
		}

		val rawType = networkInfo.type
		return when (rawType) {
			ConnectivityManager.TYPE_MOBILE,
			ConnectivityManager.TYPE_MOBILE_DUN,
			ConnectivityManager.TYPE_MOBILE_SUPL,
			ConnectivityManager.TYPE_MOBILE_HIPRI,
			ConnectivityManager.TYPE_MOBILE_MMS -> Connectivity.ConnectionType.Cellular
			ConnectivityManager.TYPE_WIFI,
			ConnectivityManager.TYPE_BLUETOOTH,
			ConnectivityManager.TYPE_ETHERNET -> Connectivity.ConnectionType.Wifi

			else -> Connectivity.ConnectionType.Cellular
		}
	}

	override fun start() {
		context.registerReceiver(connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
	}

	/**
	 * start must come before stop, since unregisterReceiver throws IllegalArgumentException for a
	 * receiver that is not registered.
	 */
	override fun stop() {
		context.unregisterReceiver(connectivityReceiver)
	}

	private inner class ConnectivityReceiver : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {
			if (intent.action == ConnectivityManager.CONNECTIVITY_ACTION) {
				connectionChangeCallback.invoke(connectionType)
			}
		}
	}
}
