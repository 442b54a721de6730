package app.ui

import com.cysara.changliao.ChatActivity

class ChatPrivilegeChecker(private val activity: ChatActivity) : SuspendFunction<Unit> {
    override suspend fun run() {
        val account = activity.repository.getAccountInfo().getOrNull()
        val isAdmin = account?.privileged == true
        // Runs even when the account lookup fails.
        ChatActivity.refreshPrivilegeState(activity)
    }
}
