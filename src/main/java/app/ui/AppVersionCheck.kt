package app.ui

import android.util.Log
import com.cysara.changliao.MainActivity

/**
 * A failure is logged and returned as null, not thrown.
 */
suspend fun checkAppVersion(activity: MainActivity, thirdCode: String) =
    activity.repository.fetchAppVersion("android-invite", thirdCode).onFailure { error ->
        Log.w("AppVersion", "Update check failed", error)
    }.getOrNull()
