// Stand-in for the SDK base module's activity tracker: top = last resumed activity not yet destroyed.
package com.taptap.sdk.base.utils.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle

object TapActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {
    private var application: Application? = null
    private val resumed = mutableListOf<Activity>()

    @Synchronized
    fun start(application: Application) {
        if (this.application === application) return
        this.application?.unregisterActivityLifecycleCallbacks(this)
        resumed.clear()
        this.application = application
        application.registerActivityLifecycleCallbacks(this)
    }

    @Synchronized
    fun getTopActivity(): Activity? = resumed.lastOrNull()

    @Synchronized
    override fun onActivityResumed(activity: Activity) {
        resumed.remove(activity)
        resumed.add(activity)
    }

    @Synchronized
    override fun onActivityDestroyed(activity: Activity) {
        resumed.remove(activity)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
