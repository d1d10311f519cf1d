/*
 * A sink for events, with lifecycle and location hooks that default to no-ops, so implementers
 * override only what they need.
 */
package cz.obrirel.stats

import android.location.Location

interface SznStatsClient {
    fun logEvent(event: SznBaseEvent, immediate: Boolean)
    fun logEventStart(event: SznBaseEvent)
    fun logEventEnd(event: SznBaseEvent)
    fun onStart() { }
    fun onResume() { }
    fun onPause() { }
    fun onStop() { }
    fun onLocationChanged(location: Location?) { }
}
