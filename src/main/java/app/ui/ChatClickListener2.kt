/*
 * Handles clicks on the chat screen, with kind choosing the action: kind 0 opens ProfileActivity
 * for the current room, and any other kind inserts the constructor's string into the message
 * input. That one string therefore serves either as the fallback profile title or as the text to
 * insert.
 */
package app.ui

import android.content.Intent
import com.cysara.changliao.ChatActivity
import com.cysara.changliao.ProfileActivity

/** 聊天界面点击：打开聊天资料页 / 在光标处插入文本。 */
class ChatClickListener2(
    private val chatActivity: ChatActivity,
    private val fallbackTitle: String,
    private val kind: Int
) : android.view.View.OnClickListener {

    override fun onClick(v: android.view.View) {
        when (kind) {
            0 -> {
                // 标题栏为空时改用传入的标题
                val roomId = chatActivity.roomId
                val currentTitle = chatActivity.chatTitleText.text.toString()
                // ifBlank also treats whitespace-only text as empty, so a title bar showing "  "
                // sends fallbackTitle instead.
                val title = currentTitle.ifBlank { fallbackTitle }
                chatActivity.startActivity(
                    Intent(chatActivity, ProfileActivity::class.java)
                        .putExtra("room_id", roomId)
                        .putExtra("title", title)
                )
            }
            else -> {
                // 没有光标位置时插到文本末尾
                val input = chatActivity.messageInput
                val selectionStart = input.selectionStart
                // selectionStart is -1 when the input has no selection, so with text "hi" the
                // string is inserted at 2, after the last character.
                val position = if (selectionStart < 0) input.text.length else selectionStart
                input.text.insert(position, fallbackTitle)
            }
        }
    }
}
