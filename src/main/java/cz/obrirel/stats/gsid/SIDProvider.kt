/*
 * Keeps one SID for the app, cached in memory and in shared preferences. On start, a coroutine
 * reports any saved SID to listeners. It then asks other apps for theirs by broadcast and waits
 * two seconds for replies, which the receiver collects in sharedSIDs. It sends the newer of the
 * saved and shared SIDs to a server, then stores and reports whichever result wins. onStart
 * registers the reply receiver before loading, and onStop unregisters it.
 */
package cz.obrirel.stats.gsid

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import app.util.AppPrefs
import cz.obrirel.stats.utils.RefCountedService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import org.json.JSONObject

class SIDProvider(context: Application): RefCountedService() {

    companion object {
        private const val PREFERENCE_WEB_ANAL = "sidPreferences"
        private const val KEY_GSID = "sid"
        private const val KEY_GSID_LOCAL_UPDATE_TIME = "sidCreateTst"
        private const val KEY_GSID_SOURCE = "sidSource"

        private const val LOGTAG = "SznStats:SIDProvider"

        /**
         * Sends this app's cookie, update time and package in the response action, the same action
         * that onStart's receiver listens for in other apps.
         */
        fun publishSid(context: Context, sid: SID) {
            val sidIntent = Intent("cz.obrirel.stats.sid.ACTION_SID_RESPONSE_2")

            sidIntent.putExtra("_extra_sid", sid.sidCookie)
            sidIntent.putExtra("_extra_sid_local_update_time", sid.localUpdateTime)
            sidIntent.putExtra("_extra_package", context.packageName)

            context.sendBroadcast(sidIntent)
        }
    }

    private val context: Context = context.applicationContext
    private val preferences = context.getSharedPreferences(PREFERENCE_WEB_ANAL, Context.MODE_PRIVATE)

    private val sidResponseReceiver = SIDResponseReceiver(this::onSharedSIDObtained)
    private val sharedSIDs = mutableListOf<SID>()
    private val sidListeners = ArrayList<SIDListener>()

    private var _sid: SID? = null

    var sid: SID
        get()
        {
            // Read lazily on first access; with nothing saved this yields an SID with an empty
            // cookie, time 0 and empty source, so the getter never returns null.
            if (_sid == null)
            {
                val str = preferences.getString(KEY_GSID, "") ?: ""
                val time = preferences.getLong(KEY_GSID_LOCAL_UPDATE_TIME, 0)
                val source = preferences.getString(KEY_GSID_SOURCE, "") ?: ""
                _sid = SID(str, time, source)
            }

            return _sid!!
        }
        set(value)
        {
            // Data class equality compares all three fields, so preferences are written only on a
            // real change; apply() saves asynchronously.
            if (value != _sid)
            {
                _sid = value

                preferences
                        .edit()
                        .putString(KEY_GSID, value.sidCookie)
                        .putLong(KEY_GSID_LOCAL_UPDATE_TIME, value.localUpdateTime)
                        .putString(KEY_GSID_SOURCE, value.originPackageId)
                        .apply()
            }
        }

    private var sidLoadJob: Job? = null

    private fun loadSid() {
        val currentJob = sidLoadJob;

        // A new load starts only when no job exists or the previous one has finished, so repeated
        // onStart calls don't run overlapping updates.
        if (currentJob == null || !currentJob.isActive) {
            sidLoadJob = GlobalScope.launch(Dispatchers.Main.immediate) {

                try {
                    // This getter never returns null, so requestSidUpdate always gets a value,
                    // possibly an empty one.
                    val sid = sid
                    if (sid.isNotEmpty) {
                        Log.d(LOGTAG, "Have saved SID: $sid")
                        propagateLoadedSid(sid)
                    }

                    requestSidUpdate(sid)

                } catch (ex: Exception) {
                    propagateSidError(ex)
                } finally {
                    // Clearing the job here lets the next onStart begin a fresh load.
                    sidLoadJob = null
                }
            }
        }
    }

    private fun onSharedSIDObtained(sid: SID) {
        // Duplicate replies are kept; only the newest one is used later.
        sharedSIDs.add(sid)
    }

    private fun parseSidCookie(cookie: String): String {
        Log.d(LOGTAG, "New sid data: $cookie")
        // Invalid JSON or a missing "sid" key throws, and requestServerSid catches that and
        // returns null.
        return JSONObject(cookie)
                .getString("sid")
    }

    private fun propagateLoadedSid(sid: SID) = sidListeners.forEach { it.onSidLoaded(sid) }

    private fun propagateNoSidAvailable() = sidListeners.forEach { it.onSidNotAvailable() }

    private fun propagateSidError(ex: Exception) = sidListeners.forEach { it.onSidError(ex) }

    private suspend fun requestServerSid(oldSid: SID? = null): SID? {
        return withContext(Dispatchers.IO) {
            try {
                Log.d(LOGTAG, "Requesting server SID")

                // For example, "sid=abc; path=/" becomes "abc; path=/"; with no old SID an empty
                // value is sent.
                val oldCookiePart = oldSid?.sidCookie?.replace("sid=", "") ?: ""

                Log.d(LOGTAG, "Old sid: $oldCookiePart")

                val client = OkHttpClient
                        .Builder()
                        .build()

                val body = FormBody
                        .Builder()
                        .add("gsid_cookie", oldCookiePart)
                        .build()

                val request = Request
                        .Builder()
                        .url(AppPrefs.getString("STATS_SID_URL"))
                        .post(body)
                        .build()

                // Only a 200 response with a non-empty "sid" yields a new SID, stamped with the
                // current time and this package. Any other status, network failure or parse error
                // gives null.
                client.newCall(request).execute().use { value ->
                    if (value.code == 200) {
                        val bodyString = value.body?.string() ?: throw IOException("No SID body!")
                        val sidCookie = parseSidCookie(bodyString)

                        if (sidCookie.isNotEmpty()) {
                            SID(sidCookie, System.currentTimeMillis(), context.packageName)
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                }

            } catch (ex: Exception) {
                Log.e(LOGTAG, "$ex")

                null
            }
        }
    }

    private suspend fun requestSharedSid(): SID? {
        return withContext(Dispatchers.Main.immediate) {
            // Clearing first drops replies collected before this request.
            sharedSIDs.clear()

            val requestIntentImplicit = Intent("cz.obrirel.stats.sid.ACTION_SID_REQUEST_2")

            sendImplicitBroadcast(requestIntentImplicit)
            // Wait for other apps to answer with their SIDs
            delay(2000)

            Log.d(LOGTAG, "Loaded shared SIDs: $sharedSIDs")
            // The reply with the latest local update time wins; with no replies this is null.
            val latest = sharedSIDs.maxByOrNull { it.localUpdateTime }

            latest
        }
    }

    private suspend fun requestSidUpdate(sid: SID?) {
        Log.d(LOGTAG, "Requesting SID update: ${this.sid}")

        val latestSharedSID = requestSharedSid()

        // The saved SID is sent only if it is strictly newer than the newest shared one, otherwise
        // the shared one is sent. For example, saved 500 against shared 700 sends the shared SID,
        // and equal times also pick the shared one.
        val serverSidOld = if (sid != null) {
            if (latestSharedSID == null || sid.localUpdateTime > latestSharedSID.localUpdateTime) {
                sid
            } else {
                latestSharedSID
            }
        } else {
            latestSharedSID
        }

        val latestServerSID = requestServerSid(serverSidOld)

        // Priority is the server result, then a shared SID that differs from the saved one.
        // Otherwise "no SID" is reported only when the saved one is empty, since a non-empty saved
        // SID was already reported by loadSid.
        if (latestServerSID != null) {
            Log.d(LOGTAG, "Using server SID: $latestServerSID")
            this.sid = latestServerSID
            propagateLoadedSid(this.sid)
        } else if (latestSharedSID != null && latestSharedSID != sid) {
            Log.d(LOGTAG, "Using shared SID: $latestSharedSID")
            this.sid = latestSharedSID
            propagateLoadedSid(this.sid)
        } else if (sid == null || sid.isEmpty) {
            propagateNoSidAvailable()
        }
    }

    private fun sendImplicitBroadcast(intent: Intent) {
        val pm = context.packageManager
        // Each matching app receiver gets its own explicit copy, because implicit broadcasts to
        // other apps' manifest receivers are restricted on Android 8 and later.
        val matches = pm.queryBroadcastReceivers(intent, 0)
        for (resolveInfo in matches) {
            Log.d(LOGTAG, "Broadcast receiver found: ${resolveInfo.activityInfo.applicationInfo.packageName}")

            val explicit = Intent(intent)
            val cn = ComponentName(

                resolveInfo.activityInfo.applicationInfo.packageName,
                resolveInfo.activityInfo.name
            )
            explicit.component = cn
            context.sendBroadcast(explicit)
        }
    }

    fun addSidListener(listener: SIDListener) {
        sidListeners.add(listener)
    }

    fun removeSidListener(listener: SIDListener) {
        sidListeners.remove(listener)
    }

    override fun onStart() {
        // Other apps answer with this broadcast, so the receiver is exported (a flag Android 14
        // requires for a non-system action).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(sidResponseReceiver, IntentFilter("cz.obrirel.stats.sid.ACTION_SID_RESPONSE_2"), Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(sidResponseReceiver, IntentFilter("cz.obrirel.stats.sid.ACTION_SID_RESPONSE_2"))
        }

        // Loading starts after registration so that replies to the shared-SID request can be
        // collected.
        loadSid()
    }

    override fun onStop() {
        // Unregistering a receiver that is not registered throws; that failure is only logged.
        try {
            context.unregisterReceiver(sidResponseReceiver)
        } catch (ex: Exception) {
            Log.w("SDIProvider", "Error unregistering sid receiver - $ex")
        }
    }
}
