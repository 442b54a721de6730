package app.ui

import android.content.Intent
import com.cysara.changliao.MainActivity
import com.cysara.changliao.SplashActivity
import kotlinx.coroutines.CoroutineScope

/**
 * The sync job of MainActivity.restartSync(): the signed-in account is checked against the server
 * and the realtime session resumed. A rejected token clears the session (executeWithAuthCheck),
 * and then the user is sent back through the splash screen to sign in again.
 */
class SessionSyncJob(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val repository = activity.repository
        repository.fetchCurrentUser()
        if (!repository.hasActiveSession()) {
            activity.startActivity(Intent(activity, SplashActivity::class.java))
            activity.finish()
            return
        }
        repository.resumeSession()
        // The options menu depends on the account, so it is built again.
        activity.invalidateOptionsMenu()
    }
}
