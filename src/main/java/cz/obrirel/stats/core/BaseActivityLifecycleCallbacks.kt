/*
 * Adapts Application.ActivityLifecycleCallbacks into optional per-event lambdas, so a caller
 * supplies only the events it cares about and the rest do nothing. Each setter stores one lambda
 * and returns the same instance, which allows chained configuration; setting an event again
 * replaces its earlier lambda. The fields are read when each event fires, so a lambda set after
 * registration still takes effect.
 */
package cz.obrirel.stats.core

import android.app.Activity
import android.app.Application
import android.os.Bundle

class BaseActivityLifecycleCallbacks: Application.ActivityLifecycleCallbacks {
    private var onCreateCallback: ((Activity) -> Unit)? = null
    private var onDestroyCallback: ((Activity) -> Unit)? = null
    private var onPauseCallback: ((Activity) -> Unit)? = null
    private var onResumeCallback: ((Activity) -> Unit)? = null
    private var onSaveInstanceCallback: ((Activity, Bundle) -> Unit)? = null
    private var onStartCallback: ((Activity) -> Unit)? = null
    private var onStopCallback: ((Activity) -> Unit)? = null

    /**
     * The saved instance state is not passed on; the lambda receives only the activity.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        onCreateCallback?.invoke(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        onDestroyCallback?.invoke(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        onPauseCallback?.invoke(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        onResumeCallback?.invoke(activity)
    }

    /**
     * The Bundle is handed through, so the lambda may add entries to the state being saved.
     */
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        onSaveInstanceCallback?.invoke(activity, outState)
    }

    override fun onActivityStarted(activity: Activity) {
        onStartCallback?.invoke(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        onStopCallback?.invoke(activity)
    }

    /**
     * Overloads the interface method by parameter type: this one takes a lambda and configures,
     * while the override above delivers the event.
     */
    fun onActivityCreated(callback: (Activity) -> Unit): BaseActivityLifecycleCallbacks {
        onCreateCallback = callback
        return this
    }

    fun onActivityDestroyed(callback: (Activity) -> Unit): BaseActivityLifecycleCallbacks {
        onDestroyCallback = callback
        return this
    }

    fun onActivityPaused(callback: (Activity) -> Unit): BaseActivityLifecycleCallbacks {
        onPauseCallback = callback
        return this
    }

    fun onActivityResumed(callback: (Activity) -> Unit): BaseActivityLifecycleCallbacks {
        onResumeCallback = callback
        return this
    }

    fun onActivitySaveInstanceState(callback: (Activity, Bundle) -> Unit): BaseActivityLifecycleCallbacks {
        onSaveInstanceCallback = callback
        return this
    }

    fun onActivityStarted(callback: (Activity) -> Unit): BaseActivityLifecycleCallbacks {
        onStartCallback = callback
        return this
    }

    /**
     * Like every setter, it keeps only the latest lambda for its event.
     */
    fun onActivityStopped(callback: (Activity) -> Unit): BaseActivityLifecycleCallbacks {
        onStopCallback = callback
        return this
    }
}
