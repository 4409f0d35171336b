/*
 * Once registered on an Application, the object receives every activity's lifecycle callbacks,
 * passes resume and pause on to Adjust, and keeps currentActivity pointing at the last activity
 * resumed; the other callbacks do nothing.
 */
package app.sdk.support

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.adjust.sdk.Adjust

/**
 * Forwards Activity lifecycle to Adjust SDK and tracks the current activity.
 */
internal object AdjustLifecycleTracker : Application.ActivityLifecycleCallbacks {

    /**
     * No callback here sets this back to null, so it still holds the last resumed activity after
     * that activity pauses or is destroyed.
     */
    var currentActivity: Activity? = null

    fun register(app: Application) {
        app.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Only the first created activity is stored, so later creations before any resume don't
        // replace it.
        if (currentActivity == null) {
            currentActivity = activity
        }
    }

    override fun onActivityResumed(activity: Activity) {
        Adjust.onResume()
        currentActivity = activity
    }

    override fun onActivityPaused(activity: Activity) {
        Adjust.onPause()
    }

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivityDestroyed(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityStarted(activity: Activity) {}
}
