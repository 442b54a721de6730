package app.ui

import android.util.Log
import androidx.lifecycle.withResumed
import app.api.AppVersionResponse
import com.cysara.changliao.MainActivity
import kotlin.text.StringsKt
import kotlinx.coroutines.withTimeoutOrNull

suspend fun checkAppUpdate(activity: MainActivity) {
    val version = StringsKt.W('-', "1.5" + "-invite")
    val channel = "android" + "-invite"

    // Waits at most 5 seconds. A timeout and an empty result are both handled as "no update".
    val update: AppVersionResponse? = withTimeoutOrNull(5000L, UpdateFetchCoroutine(activity, version))
    if (update == null) {
        Log.w("AppVersion", "Update check returned no result or timed out")
        return
    }

    val previous = activity.getSharedPreferences("app_updates", 0).getString(channel, "")
    // A forced update is always shown. Other updates are shown only when the version differs from
    // the one stored for this channel.
    if (update.isUpdateAvailable() && (update.isForceUpdate() || update.getVersionValue() != previous)) {
        // Waits until the activity is resumed, so the dialog is not shown while it is in the
        // background.
        activity.withResumed {
            if (activity.repository.hasActiveSession() && !activity.isFinishing) {
                MainActivity.showUpdateDialog(activity, update, channel)
            }
        }
    }
}
