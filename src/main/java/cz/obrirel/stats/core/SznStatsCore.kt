/*
 * Gathers app and device identity data once at construction and forwards events and lifecycle
 * signals to every registered statistics client. The init block reads package info, queries a
 * phone ID from a content provider, loads or creates an install ID and, if enabled, an advertising
 * ID. It then registers activity handlers that notify the clients and start or stop the SID
 * provider. Logging calls and location changes go to each client in list order. The install
 * referrer is kept in this class's own preferences file, while the partner ID and the cached
 * advertising ID use the older preferences file.
 */
package cz.obrirel.stats.core

import android.annotation.SuppressLint
import android.app.Application
import android.content.ContentResolver
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.database.Cursor
import android.location.Location
import android.net.Uri
import android.os.Build
import android.util.Log

import com.google.android.gms.ads.identifier.AdvertisingIdClient

import cz.obrirel.stats.SznBaseEvent
import cz.obrirel.stats.SznEvent
import cz.obrirel.stats.SznStats
import cz.obrirel.stats.SznStatsClient
import cz.obrirel.stats.SznStatsConfig
import cz.obrirel.stats.gsid.SID
import cz.obrirel.stats.gsid.SIDListener
import cz.obrirel.stats.gsid.SIDProvider
import cz.obrirel.stats.utils.UUIDGenerator

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SznStatsCore(
    private val context: Application,
    val sznStatsConfig: SznStatsConfig,
    private val clients: List<SznStatsClient>
) {

    private val sidProvider: SIDProvider
    val deviceInfo: DeviceInfo

    val appVersion: String
    val appPackageName : String
    val appFirstInstallTime: Long
    val appLastUpdateTime: Long

    var said: String? = null
    var sznPhoneId: String? = null
    var rusId: Long? = null
    var euconsent: String? = null
    /**
     * The value is stored first, then each client receives it, including null, so a client that
     * reads back this property already sees the new value.
     */
    var location: Location? = null
        set(value) {
            field = value
            clients.forEach {
                it.onLocationChanged(value)
            }
        }
    var abTest: String? = null

    // AdvertisingID will be loaded on background thread in coroutine, make sure {null} value will not be used
    var advertisingId: String = ""
        private set

    val platform: String
    /**
     * This stays empty only until loadInstallId runs in init, which always assigns a value.
     */
    var installId: String = ""
        private set

    private val preferences: SharedPreferences

    init {
        this.platform = "Android"
        this.sznPhoneId = loadSznPhoneId()
        this.deviceInfo = DeviceInfo(context)

        // A null versionName and a missing package both give the same marker "-1.-1.-1".
        this.appVersion = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "-1.-1.-1"
        } catch (e: PackageManager.NameNotFoundException) {
            "-1.-1.-1"
        }

        this.appPackageName = context.packageName

        // -1L marks a lookup failure here and in appLastUpdateTime.
        this.appFirstInstallTime = try {
            context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
        } catch (e: PackageManager.NameNotFoundException) {
            -1L
        }

        this.appLastUpdateTime = try {
            context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime
        } catch (e: PackageManager.NameNotFoundException) {
            -1L
        }

        this.sidProvider = SIDProvider(context)
        this.preferences = context.getSharedPreferences(PREFERENCE_SZN_STATS, Context.MODE_PRIVATE)

        // With the flag off, advertisingId keeps its initial empty string and no background lookup
        // starts.
        if (sznStatsConfig.advertisingIdEnabled) {
            loadAdvertisingId()
        }
        loadInstallId()

        // On each activity start the clients are notified before the preinstalled check, so a
        // system app logs its preinstalled event on every start. Resume starts the SID provider
        // and pause stops it.
        context.onActivityStarted { activity ->
            clients.forEach { it.onStart() }
            checkPreInstalledApp()
        }.onActivityStopped {
            clients.forEach { it.onStop() }
        }.onActivityResumed { activity ->
            sidProvider.start()
            clients.forEach { it.onResume() }
        }.onActivityPaused { activity ->
            sidProvider.stop()
            clients.forEach { it.onPause() }
        }
    }

    private fun checkPreInstalledApp() {
        if (isAppPreInstalled) {
            logPreInstalledAppStart()
        }
    }

    /**
     * This is computed once, on the first activity start, and cached. Either the system flag or
     * the updated-system flag counts. A null applicationInfo or a missing package yields false.
     */
    private val isAppPreInstalled: Boolean by lazy {
        try {
            val appInfo = context.packageManager.getPackageInfo(context.packageName, 0).applicationInfo ?: return@lazy false

            // Check if the app is a system app or updated system app
            (appInfo.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * The cached value from the older preferences is set synchronously so callers get a string at
     * once. The background lookup replaces it only when ad tracking is not limited and an ID
     * exists; otherwise the cached value stays.
     */
    private fun loadAdvertisingId() {
        val preferences = context.getSharedPreferences(PREFERENCE_OLD_WEBANAL, Context.MODE_PRIVATE)

        advertisingId = preferences.getString(KEY_AAID, "") ?: ""
        GlobalScope.launch {
            try {
                val advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                if (!advertisingIdInfo.isLimitAdTrackingEnabled && advertisingIdInfo.id != null) {
                    // Both the preference write and the field update run on the main thread.
                    withContext(Dispatchers.Main) {
                        preferences.edit().putString(KEY_AAID, advertisingIdInfo.id).apply()
                        advertisingId = advertisingIdInfo.id ?: ""
                    }
                }
            } catch (e: Exception) {
                // On failure the previously cached value remains in use.
                Log.e(LOGTAG, e.toString())
            }
        }
    }

    /**
     * The preferences file is named after the key itself, not PREFERENCE_SZN_STATS. A UUID is
     * generated only when none is stored, so later launches reuse the same ID.
     */
    private fun loadInstallId() {
        val preferences = context.getSharedPreferences(KEY_INSTALL_ID, Context.MODE_PRIVATE)

        var storedInstallId = preferences.getString(KEY_INSTALL_ID, null)
        if (storedInstallId == null) {
            storedInstallId = UUIDGenerator.generateUUID()
            preferences.edit().putString(KEY_INSTALL_ID, storedInstallId).apply()
        }
        installId = storedInstallId
    }

    /**
     * Returns the first column of the first row, or null when the provider is absent, returns no
     * rows, or throws.
     */
    @SuppressLint("Recycle")
    private fun loadSznPhoneId(): String? {
        var sznPhoneId: String? = null
        val cursor: Cursor?
        val uri: Uri = Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority("cz.obrirel.phone.stats.PhoneIdContentProvider")
                .path("getPhoneId")
                .build()

        try {
            cursor = context.contentResolver.query(uri, null, null, null, null)
            if (cursor != null) {
                if (cursor.count > 0) {
                    cursor.moveToFirst()
                    sznPhoneId = cursor.getString(0)
                }
                cursor.close()
            }
        } catch (e: Exception) {
            Log.e(LOGTAG, e.toString())
        }

        return sznPhoneId
    }

    /**
     * Logs an event of type {EVENT_PREINSTALLED_APP_START} with model, brand, manufacturer and product parameters.
     */
    private fun logPreInstalledAppStart() {
        // Spaces in manufacturer and model become underscores, for example "Foo Bar" becomes
        // "Foo_Bar". The event is logged with immediately set to false.
        logEvent(SznEvent.createEvent(EVENT_PREINSTALLED_APP_START)
            .addParam("manufacturer", Build.MANUFACTURER.replace(" ", "_"))
            .addParam("model", Build.MODEL.replace(" ", "_"))
            .addParam("product", Build.PRODUCT)
            .addParam("brand", Build.BRAND), false)
    }

    fun addSidListener(listener: SIDListener) {
        sidProvider.addSidListener(listener)
    }

    fun removeSidListener(listener: SIDListener) {
        sidProvider.removeSidListener(listener)
    }

    /**
     * Each read asks the provider again, so the value can change between reads.
     */
    val sid: SID
        get() = sidProvider.sid

    /**
     * Each client receives the same event object in list order.
     */
    fun logEvent(event: SznBaseEvent, immediately: Boolean) {
        clients.forEach { it.logEvent(event, immediately) }
    }

    fun logEventStart(event: SznBaseEvent) {
        clients.forEach { it.logEventStart(event) }
    }

    fun logEventEnd(event: SznBaseEvent) {
        clients.forEach { it.logEventEnd(event) }
    }

    fun getInstallReferrer(): String {
        // Returns an empty string when no referrer was ever stored.
        return preferences.getString(KEY_REFERRER, "") ?: ""
    }

    fun setInstallReferrer(referrer: String) {
        preferences.edit().putString(KEY_REFERRER, referrer).apply()
    }

    fun getPartnerId(): Int {
        // Read from the older preferences file, and PARTNER_ID_EMPTY when no partner ID was ever stored.
        return context.getSharedPreferences(PREFERENCE_OLD_WEBANAL, Context.MODE_PRIVATE).getInt(KEY_PARTNER_ID, SznStats.PARTNER_ID_EMPTY)
    }

    /**
     * Writes to the same older file and key that getPartnerId reads.
     */
    fun setPartnerId(partnerId: Int) {
        context.getSharedPreferences(PREFERENCE_OLD_WEBANAL, Context.MODE_PRIVATE).edit().putInt(KEY_PARTNER_ID, partnerId).apply()
    }

    companion object {
        const val EVENT_ERROR = "error"
        const val EVENT_DATA_STACK_TRACE = "stack_trace"
        const val EVENT_IMPRESS_PREFIX = "impress_"
        const val EVENT_PREINSTALLED_APP_START = "preinstalledAppStart"

        /**
         * The own preferences file holds only the install referrer; the old file holds the
         * advertising and partner IDs.
         */
        private const val PREFERENCE_SZN_STATS = "SznStatsPrefs"
        private const val PREFERENCE_OLD_WEBANAL = "webAnalPrefs"
        private const val KEY_AAID = "webAnalAaid"
        private const val KEY_PARTNER_ID = "webAnalPartnerId"
        private const val KEY_INSTALL_ID = "webAnalInstallId"
        private const val KEY_REFERRER = "install_referrer"
        private const val LOGTAG = "SznStatsCore"
    }
}
