/*
 * Gives the stats client interface a thin front that builds one WAStatsClientImpl and hands every
 * call to it. The companion wires the impl's collaborators (connectivity watcher, request
 * dispatcher, request builder) from the application context. Event and location calls pass
 * straight through, while onPause and onResume become the impl's stop() and start(), which it
 * inherits because it defines neither.
 */
package cz.obrirel.stats.wastatsclient

import android.content.Context
import android.location.Location

import cz.obrirel.stats.SznBaseEvent
import cz.obrirel.stats.SznStatsClient
import cz.obrirel.stats.connectivity.Connectivity

class WAStatsClient(context: Context, config: WAConfig) : SznStatsClient {

    companion object {

        /**
         * Collaborators get the application context; the impl gets the caller's context and
         * converts it to the application context itself.
         */
        private fun createImpl(context: Context, config: WAConfig): WAStatsClientImpl {
            val appContext = context.applicationContext
            val connectivity = Connectivity(appContext)
            val requestDispatcher = WARequestDispatcher(appContext, config)
            val requestBuilder = WARequestBuilder()

            return WAStatsClientImpl(context, config, connectivity, requestDispatcher, requestBuilder)
        }
    }

    private val clientImpl: WAStatsClientImpl = createImpl(context, config)

    override fun logEvent(event: SznBaseEvent, immediate: Boolean) {
        clientImpl.logEvent(event, immediate)
    }

    override fun logEventEnd(event: SznBaseEvent) {
        clientImpl.logEventEnd(event)
    }

    override fun logEventStart(event: SznBaseEvent) {
        clientImpl.logEventStart(event)
    }

    override fun onLocationChanged(location: Location?) {
        clientImpl.onLocationChanged(location)
    }

    /**
     * Leaving the screen ends the session only after the impl's delayed stop job runs.
     */
    override fun onPause() {
        clientImpl.stop()
    }

    override fun onResume() {
        clientImpl.start()
    }
}
