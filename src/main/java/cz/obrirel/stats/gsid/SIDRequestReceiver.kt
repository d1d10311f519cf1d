package cz.obrirel.stats.gsid

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import cz.obrirel.stats.SznStats

/**
 * Receives broadcasts from host apps asking for SID. If this app already has an SID, then it sends it out.
 *
 */
class SIDRequestReceiver : BroadcastReceiver() {

    companion object {
        private const val LOGTAG = "SznStats:SIDRequest"
        const val ACTION_SID_REQUEST = "cz.obrirel.stats.sid.ACTION_SID_REQUEST_2"
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (ACTION_SID_REQUEST != intent.action) {
            return
        }

        Log.d(LOGTAG, "Sid request from ${context.packageName}")
        try {
            val sid = SznStats.sid
            if (sid.isEmpty) {
                return
            }

            Log.d(LOGTAG, String.format("REQUEST accepted: response is %s", sid))

            SIDProvider.publishSid(context, sid)
        } catch (e: Exception) {
            Log.e("SznStarts:SIDRequest", e.toString())
        }
    }
}
