/*
 * After a 1.2-second splash delay, chooses the next screen from the session and registration
 * state, starts it and finishes the splash activity.
 */
package app.ui

import android.content.Context
import android.content.Intent
import app.chat2.ChatRepository
import com.cysara.changliao.MainActivity
import com.cysara.changliao.RegisterActivity
import com.cysara.changliao.RegisterNicknameActivity
import com.cysara.changliao.SplashActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class SplashRouter(private val activity: SplashActivity, private val repository: ChatRepository) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(1200)
        // Signed-in users still missing a nickname finish registration first
        var intent: Intent = if (!this.repository.hasActiveSession() || !this.repository.context.getSharedPreferences("auth_flow", Context.MODE_PRIVATE).getBoolean("needs_nickname", false)) if (this.repository.hasActiveSession()) Intent(this.activity, MainActivity::class.java) else Intent(this.activity, RegisterActivity::class.java) else Intent(this.activity, RegisterNicknameActivity::class.java).putExtra("username", this.repository.prefs.username)
        this.activity.startActivity(intent)
        // Finishing after starting the next screen removes the splash from the back stack.
        this.activity.finish()
    }
}
