/*
 * Shows a popup whose labels reflect the conversation's current pin, mute and archive state.
 * Picking one toggles that flag through updateSession, while delete asks for confirmation before
 * calling deleteSession.
 */
package app.chat.ui

import android.view.View
import android.widget.PopupMenu
import app.model.ConversationItem

/** Long-press on a conversation row: the pin / mute / archive / delete menu. */
class SessionMenuFunction(private val fragment: ConversationListFragment) : (View, ConversationItem) -> Unit {
    override fun invoke(anchor: View, session: ConversationItem) = fragment.showSessionMenu(anchor, session)
}

private fun ConversationListFragment.showSessionMenu(anchor: View, session: ConversationItem) {
    // Rows with these two special ids get no menu.
    if (session.id == "__archived_messages__" || session.id == "__archive_back__") return
    val popup = PopupMenu(requireContext(), anchor)
    popup.menu.add(if (session.pinned) "取消置顶" else "置顶会话")
    popup.menu.add(if (session.muted) "开启消息提醒" else "消息免打扰")
    popup.menu.add(if (session.archived) "取消归档" else "归档对话")
    popup.menu.add("删除会话")
    // Clicks are matched on the label text, so each label here must equal one of those added
    // above.
    popup.setOnMenuItemClickListener { item ->
        when (item.title) {
            "置顶会话", "取消置顶" -> updateSession(session, pinned = !session.pinned)
            "消息免打扰", "开启消息提醒" -> updateSession(session, muted = !session.muted)
            "归档对话" -> updateSession(session, archived = true)
            "取消归档" -> updateSession(session, archived = false)
            "删除会话" -> AppDialog(requireContext()).confirm(
                title = "删除会话",
                message = "删除后仅清理本机缓存，消息记录仍保留在服务端。",
                positiveText = "删除会话",
                onPositive = { deleteSession(session) }
            )
        }
        // Returning true marks every click as handled.
        true
    }
    popup.show()
}
