/*
 * Fetches account info, then refreshes the chat activity's privilege state, in that order.
 */
package app.ui

import com.cysara.changliao.ChatActivity

class ChatPrivilegeChecker(private val activity: ChatActivity) : SuspendFunction<Unit> {
    override suspend fun run() {
        activity.repository.getAccountInfo()
        ChatActivity.refreshPrivilegeState(activity)
    }
}
