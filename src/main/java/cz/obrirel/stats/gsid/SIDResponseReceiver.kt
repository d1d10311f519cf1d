/*
 * Handles the SID response broadcast from other apps. It ignores other actions and broadcasts
 * carrying this app's own package, reads the SID string and its update time from the extras, and
 * passes non-empty SIDs to the callback given at construction.
 */
package cz.obrirel.stats.gsid

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * This receiver is registered to receive info about SIDs set in other apps which should be then shared.
 *
 */
class SIDResponseReceiver(private val callback: (SID) -> Unit) : BroadcastReceiver() {

    companion object {
        const val EXTRA_PACKAGE = "_extra_package"
        const val EXTRA_SID = "_extra_sid"
        const val EXTRA_SID_LOCAL_UPDATE_TIME = "_extra_sid_local_update_time"
        const val ACTION_SID_RESPONSE = "cz.obrirel.stats.sid.ACTION_SID_RESPONSE_2"

        const val LOGTAG = "SznStats:SIDResponse"
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (ACTION_SID_RESPONSE != intent.action) {
            return
        }

        val responseAppPackage = intent.getStringExtra(EXTRA_PACKAGE)
        Log.d(LOGTAG, "Response action from: $responseAppPackage")
        val currentAppPackage = context.packageName
        // A response whose package extra equals this app's package is dropped, so only SIDs from
        // other apps reach the callback.
        if (responseAppPackage == currentAppPackage) {
            return
        }
        val sid = intent.getStringExtra(EXTRA_SID)
        // A missing time extra reads as 0, and below a missing package extra becomes an empty
        // string.
        val sidLastUpdateTime = intent.getLongExtra(EXTRA_SID_LOCAL_UPDATE_TIME, 0)
        if (sid != null && sid.isNotEmpty()) {
            callback.invoke(SID(sid, sidLastUpdateTime, responseAppPackage ?: ""))
        }
    }
}
