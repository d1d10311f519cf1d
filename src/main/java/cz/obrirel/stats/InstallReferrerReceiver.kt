package cz.obrirel.stats

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Receives referer parameters when app is installed from Play Store
 * and stores them in SznStats class
 */
class InstallReferrerReceiver : BroadcastReceiver() {
    companion object {
        private val TAG = "InstallReferrerReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Any failure is logged and swallowed, so a malformed broadcast never crashes the
        // receiver.
        try {
            if (intent.hasExtra("referrer")) {
                // This can be null even when the extra exists, for example if it is not a String;
                // then nothing is stored.
                intent.getStringExtra("referrer")?.let {
                    SznStats.installReferrer = it
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception parsing referrer.", e)
        }
    }
}
