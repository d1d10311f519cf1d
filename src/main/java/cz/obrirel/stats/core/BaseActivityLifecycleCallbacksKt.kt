/*
 * Gives Application one-line helpers that build a BaseActivityLifecycleCallbacks with a single
 * lambda and register it at once. The returned instance can be chained with further setters, or
 * later passed to unregisterActivityLifecycleCallbacks. Each call registers a separate instance,
 * so calling a helper twice delivers the event to both lambdas. JvmName fixes the Java class that
 * holds these top-level functions.
 */
@file:JvmName("BaseActivityLifecycleCallbacksKt")

package cz.obrirel.stats.core

import android.app.Activity
import android.app.Application
import android.os.Bundle

// Wrappers/helpers
fun Application.onActivityCreated(callback: (Activity) -> Unit): BaseActivityLifecycleCallbacks {
    // apply registers the configured instance on this Application and still returns it, so
    // registration happens before the caller receives the object.
    return BaseActivityLifecycleCallbacks().onActivityCreated(callback).apply {
        registerActivityLifecycleCallbacks(this)
    }
}

fun Application.onActivityDestroyed(callback: (Activity) -> Unit): BaseActivityLifecycleCallbacks {
    return BaseActivityLifecycleCallbacks().onActivityDestroyed(callback).apply {
        registerActivityLifecycleCallbacks(this)
    }
}

fun Application.onActivityPaused(callback: (Activity) -> Unit): BaseActivityLifecycleCallbacks {
    return BaseActivityLifecycleCallbacks().onActivityPaused(callback).apply {
        registerActivityLifecycleCallbacks(this)
    }
}

fun Application.onActivityResumed(callback: (Activity) -> Unit): BaseActivityLifecycleCallbacks {
    return BaseActivityLifecycleCallbacks().onActivityResumed(callback).apply {
        registerActivityLifecycleCallbacks(this)
    }
}

fun Application.onActivitySaveInstanceState(callback: (Activity, Bundle) -> Unit): BaseActivityLifecycleCallbacks {
    return BaseActivityLifecycleCallbacks().onActivitySaveInstanceState(callback).apply {
        registerActivityLifecycleCallbacks(this)
    }
}

fun Application.onActivityStarted(callback: (Activity) -> Unit): BaseActivityLifecycleCallbacks {
    return BaseActivityLifecycleCallbacks().onActivityStarted(callback).apply {
        registerActivityLifecycleCallbacks(this)
    }
}

/**
 * Same pattern as the helpers above, applied to the stopped event.
 */
fun Application.onActivityStopped(callback: (Activity) -> Unit): BaseActivityLifecycleCallbacks {
    return BaseActivityLifecycleCallbacks().onActivityStopped(callback).apply {
        registerActivityLifecycleCallbacks(this)
    }
}
