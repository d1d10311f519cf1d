/*
 * Turns stats events into WARequest objects through WARequestBuilder and queues them on
 * WARequestDispatcher, while tracking a session across start and stop. onStart cancels any pending
 * stop, syncs and starts the dispatcher and connectivity watcher, and queues a session start once.
 * onStop stops connectivity and launches a job that waits three seconds on a private single-thread
 * dispatcher, then ends the session on the main thread unless onStart cancelled it first. A
 * connectivity listener queues a connection-change request whenever the type differs from the last
 * one seen. Shared state is the session flag, the pending stop job, the last location and the last
 * connection type.
 */
package cz.obrirel.stats.wastatsclient

import android.content.Context
import android.location.Location
import android.util.Log

import cz.obrirel.stats.ActionError
import cz.obrirel.stats.ActionEvent
import cz.obrirel.stats.ActionImpress
import cz.obrirel.stats.SznBaseEvent
import cz.obrirel.stats.SznStats
import cz.obrirel.stats.connectivity.Connectivity
import cz.obrirel.stats.connectivity.Connectivity.ConnectionType
import cz.obrirel.stats.connectivity.Connectivity.IConnectionChangedListener
import cz.obrirel.stats.utils.Data
import cz.obrirel.stats.utils.RefCountedService
import cz.obrirel.stats.wastatsclient.db.WARequest

import java.util.concurrent.Executors

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class WAStatsClientImpl(context: Context,
                        private val config: WAConfig,
                        private val connectivity: Connectivity,
                        private var requestDispatcher: WARequestDispatcher,
                        private var requestBuilder: WARequestBuilder) : RefCountedService() {

    companion object {
        private const val KEY_REFERRER = "install_referrer"
        private const val KEY_DISPLAY_RESOLUTION = "screen"
        private const val KEY_FIRST_INSTALL = "first_install"
        private const val KEY_PARTNER_ID = "partner_id"
    }

    private val context = context.applicationContext
    private var isSessionStarted = false
    /**
     * Only the stop job's delay runs here; the session end itself runs on Dispatchers.Main.
     */
    private var statsDispatcher: CoroutineDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    private var stopJob: Job? = null
    private var lastLocation: Location? = null
    /**
     * Starts as null, so the first reported type always counts as a change.
     */
    private var currentConnectionType: ConnectionType? = null

    init {
        connectivity.addListener(object : IConnectionChangedListener {
            override fun onConnectionChanged(connectionType: ConnectionType) {
                // Repeated callbacks with the same type are ignored; with logConnectivity off, the
                // dispatcher's isConnected is set only in onStart.
                if (config.logConnectivity && currentConnectionType != connectionType) {
                    if (config.debug) {
                        Log.d("WAStats:Client", "Connection changed: $connectionType")
                    }
                    currentConnectionType = connectionType

                    requestDispatcher.isConnected = connectionType != ConnectionType.None

                    addConnectionChange()
                }
            }
        })
    }

    private fun addConnectionChange() {
        if (config.debug) {
            Log.d("WAStats:Client", "adding connection change")
        }
        requestDispatcher.addRequest(requestBuilder.createConnectionChange(config, connectivity.getConnectionInfo()), false)
    }


    private fun cancelStopJob() {
        stopJob?.let {
            if (config.debug) {
                Log.d("WAStats:Client", "canceling stop job")
            }
            it.cancel()
            // Cleared so a later cancel does nothing and startStopJob starts fresh.
            stopJob = null
        }
    }

    private fun startSession() {
        // A start after a stop whose delayed job was cancelled finds the flag still set, so no
        // second session start is queued.
        if (!isSessionStarted) {
            if (config.debug) {
                Log.d("WAStats:Client", "creating session start")
            }
            isSessionStarted = true

            val data = Data()

            val metrics = context.resources.displayMetrics
            // For example, 1080 by 1920 pixels gives "1080x1920".
            val resolution = "${metrics.widthPixels}x${metrics.heightPixels}"
            data.put(KEY_DISPLAY_RESOLUTION, resolution)

            val firstInstallTimestamp = SznStats.appFirstInstallTime
            // -1 marks an unknown value, and the field is then left out, as are an empty referrer
            // and a partner id of PARTNER_ID_EMPTY.
            if (firstInstallTimestamp > -1) {
                data.put(KEY_FIRST_INSTALL, requestBuilder.formatTimestamp(firstInstallTimestamp))
            }

            val referrer = SznStats.installReferrer
            if (referrer.isNotEmpty()) {
                data.put(KEY_REFERRER, referrer)
            }

            val partnerId = SznStats.partnerId
            if (partnerId != SznStats.PARTNER_ID_EMPTY) {
                data.put(KEY_PARTNER_ID, partnerId.toString())
            }

            requestDispatcher.addRequest(requestBuilder.createStartSession(config, data, connectivity.getConnectionInfo()), false)
        }
    }

    private fun startStopJob() {
        // Any previous pending stop is cancelled, so at most one job can end the session.
        stopJob?.cancel()
        stopJob = GlobalScope.launch(statsDispatcher) {
            if (config.debug) {
                Log.d("WAStats:Client", "stop job start")
            }
            // Three seconds, in milliseconds; an onStart within this window cancels the job and
            // the session continues.
            delay(3 * 1000)

            withContext(Dispatchers.Main) {
                // Checks cancellation again after the switch to the main thread, so a cancel that
                // lands after the delay still skips stopSession.
                if (isActive) {
                    stopSession()
                } else if (config.debug) {
                    Log.d("WAStats:Client", "stop job canceled")
                }
            }
        }
    }

    internal fun stopSession() {
        if (config.debug) {
            Log.d("WAStats:Client", "stopping session")
        }
        // Cleared so the next startSession queues a new session start.
        isSessionStarted = false
        requestDispatcher.addRequest(requestBuilder.createEndSession(config, connectivity.getConnectionInfo()), false)
        // The end request is queued before the dispatcher is stopped.
        requestDispatcher.stop()
    }

    fun logEvent(event: SznBaseEvent, immediate: Boolean) {
        if (config.debug) {
            Log.d("WAStats:Client", "logEvent $event")
        }
        // Events other than ActionImpress, ActionEvent or ActionError produce no request and are
        // dropped.
        var waRequest: WARequest? = null
        if (event is ActionImpress) {
            waRequest = requestBuilder.createImpress(config, event, connectivity.getConnectionInfo())
        }
        else if (event is ActionEvent) {
            waRequest = requestBuilder.createEvent(config, event, connectivity.getConnectionInfo())
        }
        else if (event is ActionError) {
            waRequest = requestBuilder.createError(config, event, connectivity.getConnectionInfo())
        }

        if (waRequest != null) {
            requestDispatcher.addRequest(waRequest, immediate)
        }
    }

    fun logEventEnd(event: SznBaseEvent) {
        if (config.debug) {
            Log.d("WAStats:Client", "logEventEnd")
        }
        // Start and end events are logged the same way as plain events, always without immediate
        // sending.
        logEvent(event, false)
    }

    fun logEventStart(event: SznBaseEvent) {
        if (config.debug) {
            Log.d("WAStats:Client", "logEventStart")
        }
        logEvent(event, false)
    }

    fun onLocationChanged(location: Location?) {
        // log the location only if none has been set up before and if the current one is valid
        if (lastLocation == null && location != null) {
            if (config.debug) {
                Log.d("WAStats:Client", "logLocation $location")
            }
            // Only the change from no location to a location is reported, with immediate sending.
            // For example, locations A then B log only A, while A, null, B logs both, because null
            // resets lastLocation.
            requestDispatcher.addRequest(requestBuilder.createLocationChange(config), true)
        }
        lastLocation = location
    }

    override fun onStart() {
        if (config.debug) {
            Log.d("WAStats:Client", "start")
        }
        // Cancels a stop job still waiting from a recent onStop, so a quick stop and start keeps
        // the same session.
        cancelStopJob()

        // Sets the connection state before starting the dispatcher, because the listener may not
        // have fired yet.
        requestDispatcher.isConnected = connectivity.isConnected
        requestDispatcher.start()
        connectivity.start()
        startSession()
    }

    override fun onStop() {
        if (config.debug) {
            Log.d("WAStats:Client", "stop")
        }
        connectivity.stop()
        // The session is not ended here; the delayed job ends it after three seconds unless
        // onStart runs first.
        startStopJob()
    }
}
