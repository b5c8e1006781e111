// Replacement written for this project for LifecycleEvents and LifecyleBinder of com.privator.android_common (the maker's shared library, not to be had).
package com.privator.android_common

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * The lifecycle events of one activity, as [LifecyleBinder] reports them.
 */
interface LifecycleEvents {
    fun create()
    fun start()
    fun resume()
    fun pause()
    fun stop()
    fun destroy()
}

/**
 * Binds [LifecycleEvents] to an activity's lifecycle.
 */
object LifecyleBinder {

    /**
     * Reports the lifecycle events of [activity] that follow this call to [events], on the main
     * thread, until the activity is destroyed; [LifecycleEvents.destroy] is the last one.
     */
    fun bind(activity: Activity, events: LifecycleEvents) {
        val application = activity.application
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(a: Activity, savedInstanceState: Bundle?) { if (a === activity) events.create() }
            override fun onActivityStarted(a: Activity) { if (a === activity) events.start() }
            override fun onActivityResumed(a: Activity) { if (a === activity) events.resume() }
            override fun onActivityPaused(a: Activity) { if (a === activity) events.pause() }
            override fun onActivityStopped(a: Activity) { if (a === activity) events.stop() }
            override fun onActivitySaveInstanceState(a: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(a: Activity) {
                if (a !== activity) return
                application.unregisterActivityLifecycleCallbacks(this)
                events.destroy()
            }
        })
    }
}
