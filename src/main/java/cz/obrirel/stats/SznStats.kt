/*
 * Exposes one process-wide SznStatsCore through static-style members: withClients creates it, and
 * every other member forwards to it. Until withClients has run, setters and log calls are silently
 * dropped, and most getters return fallbacks such as -1, "" or null. The getters config,
 * deviceInfo and sid instead throw RuntimeException. The three builder-style log methods create an
 * event through SznEvent, let the caller fill it in, then pass it to logEvent with immediate left
 * at false.
 */
package cz.obrirel.stats

import android.app.Activity
import android.app.Application
import android.content.Context
import android.location.Location

import cz.obrirel.stats.core.SznStatsCore
import cz.obrirel.stats.gsid.SIDListener
import cz.obrirel.stats.webanalytics.WAConfig

object SznStats {
    /**
     * Volatile so that the unlocked read in withClients sees a core published by another thread
     * inside the synchronized block.
     */
    @Volatile
    private var instance: SznStatsCore? = null

    /**
     * Sentinel returned by partnerId while no core exists.
     */
    const val PARTNER_ID_EMPTY = -1

    var said: String?
        get() = instance?.said
        set(value) {
            instance?.said = value
        }

    var partnerId: Int
        get() = instance?.getPartnerId() ?: PARTNER_ID_EMPTY
        set(value) {
            instance?.setPartnerId(value)
        }

    var rusId: Long?
        get() = instance?.rusId
        set(value) {
            instance?.rusId = value
        }

    var euconsent: String?
        get() = instance?.euconsent
        set(value) {
            instance?.euconsent = value
        }

    /**
     * Unlike most getters, this one has no fallback and fails before withClients has run.
     */
    val config get() = instance?.sznStatsConfig ?: throw RuntimeException("SznStats not initialized!")

    val advertisingId get() = instance?.advertisingId ?: ""

    val appFirstInstallTime get() = instance?.appFirstInstallTime ?: -1

    val appLastUpdateTime get() = instance?.appLastUpdateTime ?: -1

    /**
     * Placeholder version string returned while no core exists.
     */
    val appVersion get() = instance?.appVersion ?: "-1.-1.-1"

    val appPackageName get() = instance?.appPackageName ?: ""

    val installId get() = instance?.installId ?: ""

    val deviceInfo get() = instance?.deviceInfo ?: throw RuntimeException("SznStats not initialized!")

    val sznPhoneId get() = instance?.sznPhoneId ?: ""

    var location: Location?
        get() = instance?.location
        set(value) {
            instance?.location = value
        }

    var abTest: String
        get() = instance?.abTest ?: ""
        set(value) {
            instance?.abTest = value
        }

    var installReferrer: String
        get() = instance?.getInstallReferrer() ?: ""
        set(value) {
            instance?.setInstallReferrer(value)
        }

    val sid get() = instance?.sid ?: throw RuntimeException("SznStats not initialized!")

    val platformString get() = instance?.platform ?: ""

    fun logEvent(action: String, initializer: ((ActionEvent) -> Unit)? = null) =
        SznEvent.createEvent(action).let {
            initializer?.invoke(it)
            // Uses the overload below, with immediate left at false.
            return@let logEvent(it)
        }

    fun logImpress(viewId: String, initializer: ((ActionImpress) -> Unit)? = null) =
        SznEvent.createImpress(viewId).let {
            initializer?.invoke(it)
            logEvent(it)
        }

    fun logError(errorLabel: String, errorDescription: String?, initializer: ((ActionError) -> Unit)? = null) =
        SznEvent.createError(errorLabel, errorDescription).let {
            initializer?.invoke(it)
            logEvent(it)
        }

    /**
     * JvmOverloads adds a Java overload without immediate, and JvmStatic makes both callable as
     * static methods from Java.
     */
    @JvmStatic
    @JvmOverloads
    fun logEvent(event: SznBaseEvent, immediate: Boolean = false) {
        instance?.logEvent(event, immediate)
    }

    fun logEventStart(event: SznBaseEvent) {
        instance?.logEventStart(event)
    }

    fun logEventEnd(event: SznBaseEvent) {
        instance?.logEventEnd(event)
    }

    fun addSidListener(listener: SIDListener) {
        instance?.addSidListener(listener)
    }

    fun removeSidListener(listener: SIDListener) {
        instance?.removeSidListener(listener)
    }

    /**
     * Uses SznStatsConfig(true), which turns advertisingIdEnabled on and leaves requestNewSid at
     * its default of true.
     */
    fun withClients(
        context: Context,
        vararg clients: SznStatsClient
    ): SznStatsCore = withClients(context, SznStatsConfig(true), clients.toList())

    fun withClients(
        context: Context,
        sznStatsConfig: SznStatsConfig,
        vararg clients: SznStatsClient
    ): SznStatsCore = withClients(context, sznStatsConfig, clients.toList())

    // Creates the shared core once; later calls return the existing instance.
    private fun withClients(
        context: Context,
        config: SznStatsConfig,
        clients: List<SznStatsClient>
    ): SznStatsCore {
        // Fast path that skips the lock once the core exists.
        if (instance != null) {
            return instance!!
        }

        return synchronized(this) {
            // Checked again under the lock because another thread may have created the core while
            // this one waited.
            if (instance == null) {
                // Hands the core the application context rather than the context that was passed
                // in.
                instance = SznStatsCore(context.applicationContext as Application, config, clients)
            }
            // On a repeated call, the context, config and clients given are ignored and the first
            // core is returned.
            return@synchronized instance!!
        }
    }

    /**
     * The older per-screen calls (activity/BaseActivity). The core that App.onCreate starts with
     * withClients follows every activity's start, resume, pause and stop by itself, so these add
     * nothing; the config is the one App already gave the core.
     */
    @JvmStatic
    fun onStart(activity: Activity, config: WAConfig) { }

    @JvmStatic
    fun onResume(activity: Activity) { }

    @JvmStatic
    fun onPause(activity: Activity) { }

    @JvmStatic
    fun onStop(activity: Activity) { }

}
