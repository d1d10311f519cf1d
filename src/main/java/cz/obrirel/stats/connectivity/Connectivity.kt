/*
 * Wraps a ConnectivityImpl, fans its change callbacks out to registered listeners, and combines
 * the current connection type with the telephony operator into a ConnectionInfo. The listener list
 * is the only shared state here, and every access to it is synchronized on the list itself. Change
 * notifications arrive only between onStart and onStop, because those calls register and
 * unregister the underlying receiver.
 */
package cz.obrirel.stats.connectivity

import android.content.Context
import android.telephony.TelephonyManager
import cz.obrirel.stats.utils.RefCountedService

class Connectivity(context: Context) : RefCountedService() {

	enum class ConnectionType {
		Wifi,
		Cellular,
		None
	}

	interface IConnectionChangedListener {
		fun onConnectionChanged(type: ConnectionType)
	}

	private val connectivityImpl = ConnectivityImpl.obtainImplementation(context, this::onConnectionChanged)
	private val listeners = ArrayList<IConnectionChangedListener>()
	private val telephonyManager : TelephonyManager

	init {
		telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
	}

	/**
	 * Runs on the notifying thread with the lock held, and calls listeners in the order they were
	 * added.
	 */
	internal fun onConnectionChanged(type: ConnectionType) {
		synchronized(listeners) {
			listeners.forEach { it.onConnectionChanged(type) }
		}
	}

	/**
	 * Duplicates are allowed, so a listener added twice is notified twice.
	 */
	fun addListener(listener: IConnectionChangedListener) {
		synchronized(listeners) {
			listeners.add(listener)
		}
	}

	fun getConnectionInfo(): ConnectionInfo {
		val connType = currentConnectionType
		val op = telephonyManager.networkOperator
		return ConnectionInfo(connType, op)
	}

	private val currentConnectionType: ConnectionType
		get() = connectivityImpl.connectionType

	val isConnected: Boolean
		get() = connectivityImpl.isConnected

	override fun onStart() {
		connectivityImpl.start()
	}

	override fun onStop() {
		connectivityImpl.stop()
	}

	fun removeListener(listener: IConnectionChangedListener) {
		synchronized(listeners) {
			listeners.remove(listener)
		}
	}

}
