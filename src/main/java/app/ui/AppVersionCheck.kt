/*
 * Fetches app version info for "android-invite" and the given version, logging any failure and
 * returning null instead of throwing.
 */
package app.ui

import android.util.Log
import com.cysara.changliao.MainActivity

suspend fun checkAppVersion(activity: MainActivity, version: String) =
    activity.repository.fetchAppVersion("android-invite", version).onFailure { error ->
        Log.w("AppVersion", "Update check failed", error)
    }.getOrNull()
