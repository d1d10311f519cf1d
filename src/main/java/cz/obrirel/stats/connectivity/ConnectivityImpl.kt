/*
 * Abstract base for connection-state sources. Subclasses report the current type and connected
 * flag, and call connectionChangeCallback when the state changes after start.
 */
package cz.obrirel.stats.connectivity

import android.content.Context
import android.net.ConnectivityManager

abstract class ConnectivityImpl(val context: Context, val connectionChangeCallback: (Connectivity.ConnectionType) -> Unit) {

    // Implementation fields
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    // Implementation methods
    abstract fun start()
    abstract fun stop()

    abstract val connectionType: Connectivity.ConnectionType
    abstract val isConnected: Boolean

    companion object {
        fun obtainImplementation(context: Context, connectionChangeCallback: (Connectivity.ConnectionType) -> Unit): ConnectivityImpl {
            // Always returns ConnectivityImpl14, whatever the context.
            return ConnectivityImpl14(context, connectionChangeCallback)
        }
    }

}
