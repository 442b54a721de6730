/*
 * Tracks whether any activity of the app is started and publishes that as AppState.isForeground.
 * When the started count goes from zero to one, it increments ImApp.activityCount and restarts
 * SyncService with the app. Stopping the last activity only clears the foreground flag.
 */
package app.ui

import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.media.AppState
import app.notify.SyncService
import com.cysara.changliao.ImApp
import kotlin.ranges.coerceAtLeast

class ActivityCountCallbacks(val app: ImApp) : Application.ActivityLifecycleCallbacks {
    var startedCount = 0

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {
        val wasEmpty = (startedCount == 0)
        startedCount++
        AppState.isForeground = true
        // First started activity: the app has come to the foreground
        if (wasEmpty) {
            ImApp.activityCount.incrementAndGet()
            SyncService.stop()
            SyncService.start(app)
        }
    }

    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {
        // Clamped at zero, so a stop without a matching start cannot drive the count negative and
        // delay the next zero-to-one transition.
        startedCount = (startedCount - 1).coerceAtLeast(0)
        AppState.isForeground = startedCount > 0
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
