/*
 * Counts start and stop calls so that onStart runs only on the first start, and onStop runs only
 * when the count falls to zero or below.
 */
package cz.obrirel.stats.utils

import android.util.Log

open class RefCountedService {
    private var sessionCount = 0

    fun start() {
        sessionCount++
        if (sessionCount > 1) {
            Log.d(javaClass.simpleName, "Starting, but session is already started: $sessionCount")
            return
        }
        onStart()
    }

    fun stop() {
        sessionCount--
        if (sessionCount > 0) {
            return
        }
        onStop()
    }

    protected open fun onStart()  {}

    protected open fun onStop() {}

}
