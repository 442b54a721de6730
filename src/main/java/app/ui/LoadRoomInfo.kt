/*
 * Builds a messages page straight from the sync manager's local cache for the activity's room, and
 * returns null when that room has no window flag.
 */
package app.ui

import com.cysara.changliao.ChatActivity
import app.model.MessagesPage

/**
 * 房间已有本地窗口记录时，直接用缓存消息构造消息页；否则返回 null。
 */
internal class LoadRoomInfo(private val activity: ChatActivity) {

    suspend fun run(): MessagesPage? {
            val repo = activity.repository
            val roomId = activity.roomId
            // 已有窗口时直接返回缓存消息
            val syncManager = repo.syncManager
            return if (syncManager.hasWindowFlag(roomId)) {
                // The two middle arguments are always null here, and the last one carries whether
                // the room's window is open.
                MessagesPage(syncManager.getMessages(roomId), null, null, syncManager.isWindowOpen(roomId))
            } else null
        }
}
