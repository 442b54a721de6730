/*
 * Checks for a newer app version within five seconds and, for a still-active session, shows the
 * update dialog once the activity is resumed.
 */
package app.ui

import android.content.Context
import android.util.Log
import androidx.lifecycle.withResumed
import app.api.AppVersionResponse
import com.cysara.changliao.MainActivity
import kotlinx.coroutines.withTimeoutOrNull

suspend fun checkAppUpdate(activity: MainActivity) {
    // Evaluates to "1.5", since everything from the first dash on is dropped.
    val version = ("1.5" + "-invite").substringBefore('-')
    val channel = "android" + "-invite"

    val update: AppVersionResponse? = withTimeoutOrNull(5000L) { checkAppVersion(activity, version) }
    if (update == null) {
        Log.w("AppVersion", "Update check returned no result or timed out")
        return
    }

    val previous = activity.getSharedPreferences("app_updates", Context.MODE_PRIVATE).getString(channel, "")
    // With nothing saved yet the stored value is "", which differs from any non-empty version, so
    // an available update is offered the first time.
    if (update.updateAvailable && (update.forceUpdate || update.version != previous)) {
        activity.withResumed {
            if (activity.repository.hasActiveSession() && !activity.isFinishing) {
                activity.showUpdateDialog(update, channel)
            }
        }
    }
}
