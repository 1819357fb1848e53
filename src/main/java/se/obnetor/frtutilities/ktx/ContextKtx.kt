/*
 * Hooks into the application's activity lifecycle callbacks to report each newly created activity
 * to a given action.
 */
package se.obnetor.frtutilities.ktx

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

// Calls action for every activity created from now on in this application.
fun Context.doOnActivityCreated(action: (Activity) -> Unit) {
    (applicationContext as Application).registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
        // Only creation is forwarded, and the other callbacks are left empty. Activities created
        // before the call are not reported. Each call adds another registration that is never
        // removed.
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = action(activity)
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    })
}
