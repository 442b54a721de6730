package app.ui

import com.cysara.changliao.MainActivity
import kotlinx.coroutines.delay

class DelayedMainRefresh(val activity: MainActivity) {
    
    suspend fun run() {
        // The pause is 350 ms. Cancelling the scope during it skips the refresh.
        delay(350)
        activity.refreshConversations()
    }
}
