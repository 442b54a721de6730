/*
 * Handles every clickable control of the chat screen through one listener class, choosing its
 * behaviour from the integer action given at construction. Most branches only read and write
 * ChatActivity state and call its methods, so the order of those calls matters. For example, the
 * send branch adds a local placeholder message before the network send, then swaps it or marks it
 * failed when the result comes back. Unknown action codes fall through to opening the room's
 * profile screen.
 */
package app.ui

import android.Manifest
import android.content.Intent
import android.os.Build
import android.text.Annotation
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import app.model.MessageItem
import com.cysara.changliao.ChatActivity
import com.cysara.changliao.ProfileActivity
import com.cysara.changliao.R
import com.cysara.changliao.RedPacketActivity
import java.util.UUID
import kotlinx.coroutines.launch

class ChatClickListener(private val activity: ChatActivity, private val action: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (action) {
        0 -> activity.dismissPanels()
        // Back-style action: it leaves search mode first, else cancels an active selection, else
        // sends any stored quote to quoteReply. In every branch the quote state is cleared.
        1 -> when {
            activity.searchMode -> {
                activity.quoteMode = false
                activity.quotedText = null
                activity.exitMode(false, false)
            }
            activity.pendingCount > 0 -> {
                activity.quoteMode = false
                activity.clearSelection()
                activity.pendingCount = 0
                activity.quotedText = null
                activity.refreshToolbar()
                activity.exitSelection()
            }
            else -> {
                val quoted = activity.quotedText
                if (quoted != null) {
                    activity.quotedText = null
                    activity.refreshToolbar()
                    activity.quoteReply(quoted)
                } else {
                    activity.clearSelection()
                }
                activity.pendingCount = 0
                activity.refreshToolbar()
            }
        }
        2 -> {
            // Whitespace-only input sends nothing and leaves the input untouched.
            val text = activity.messageInput.text?.toString().orEmpty().trim()
            val spans = activity.messageInput.text.getSpans(
                0,
                activity.messageInput.text.length,
                Annotation::class.java
            )
            // Mention ids come from Annotation spans keyed "mention" and are read before setText
            // clears the text and its spans.
            val mentions = spans.filter { it.key == "mention" }.map { it.value }
            if (text.isNotBlank()) {
                activity.messageInput.setText("")
                val reply = activity.replyTarget
                activity.dismissPanels()
                // The random local id lets replaceMessage and markFailed find this placeholder
                // later.
                val localId = "local-${UUID.randomUUID()}"
                // Shown immediately with "sending" status until the server confirms it.
                val sentItem = MessageItem(
                    eventId = localId,
                    roomId = activity.roomId,
                    sender = activity.repository.prefs.matrixUserId.orEmpty(),
                    senderUserId = activity.repository.prefs.userId?.toString(),
                    senderName = activity.ownName,
                    type = "m.room.message",
                    body = text,
                    msgtype = "m.text",
                    mediaUrl = null,
                    replyToEventId = reply?.eventId,
                    replyToBody = reply?.body,
                    replyToSender = reply?.sender,
                    timestamp = System.currentTimeMillis(),
                    localState = "sending"
                )
                activity.adapter.addMessage(sentItem)
                activity.clearSelection()
                // The send coroutine is launched in lifecycleScope, so it is cancelled if the
                // activity is destroyed first.
                activity.lifecycleScope.launch {
                    activity.repository.sendTextMessage(activity.roomId, text, reply, mentions)
                        .onSuccess { activity.adapter.replaceMessage(localId, it) }
                        .onFailure {
                            activity.adapter.markFailed(localId)
                            Toast.makeText(activity, it.message, Toast.LENGTH_SHORT).show()
                        }
                }
            }
        }
        // Toggles the attachment sheet: it closes the sheet if shown, opens the picker when media
        // access exists, and otherwise asks for permissions. Nothing happens while attachmentBusy
        // is true.
        5 -> if (!activity.attachmentBusy) {
            activity.hideKeyboard()
            activity.hidePanels()
            if (activity.attachmentSheet.isVisible) activity.hideAttachmentSheet()
            else if (activity.hasMediaPermission()) activity.openMediaPicker()
            else activity.permissionLauncher.launch(
                if (Build.VERSION.SDK_INT >= 33) arrayOf(
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.CAMERA
                )
                else arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
            )
        }
        3 -> activity.finish()
        4 -> activity.openDetails()
        6 -> PopupMenu(activity, view).apply {
            menu.add("清空历史消息")
            setOnMenuItemClickListener {
                activity.clearHistory()
                true
            }
            show()
        }
        7 -> PopupMenu(activity, view).let { popup ->
            popup.menu.add("语音通话").setIcon(android.R.drawable.sym_action_call)
            popup.menu.add("视频通话").setIcon(R.drawable.ic_action_video_call)
            popup.setForceShowIcon(true)
            popup.setOnMenuItemClickListener {
                // Any item other than the voice entry starts a video call.
                if (it.title == "语音通话") activity.startCall(false)
                else activity.startCall(true)
                true
            }
            popup.show()
        }
        8 -> {
            activity.hideKeyboard()
            // redPacketPending is set before the red packet screen opens, and "direct" is true for
            // non-group rooms.
            activity.redPacketPending = true
            activity.startActivity(
                Intent(activity, RedPacketActivity::class.java)
                    .putExtra("room_id", activity.roomId)
                    .putExtra("direct", !activity.isGroupChat)
                    .putExtra("startExclusive", false)
            )
        }
        9 -> if (activity.pinnedMessages.isNotEmpty()) {
            // Cycles through the pins and wraps around: with 3 pins, index 2 becomes 0.
            activity.pinnedIndex = (activity.pinnedIndex + 1) % activity.pinnedMessages.size
            val target = activity.pinnedMessages[activity.pinnedIndex]
            activity.refreshPinnedBar()
            val pos = activity.adapter.indexOfEvent(target.eventId)
            // A pin whose event is not in the adapter only updates the bar, with no scroll.
            if (pos >= 0) {
                activity.messageRecyclerView.scrollToPosition(pos)
                // After 280 ms the row shrinks to 96% over 140 ms and springs back over another
                // 140 ms. If no holder is laid out at that position, nothing animates.
                activity.messageRecyclerView.postDelayed({
                    activity.messageRecyclerView.findViewHolderForAdapterPosition(pos)
                        ?.itemView?.animate()?.scaleX(.96f)?.scaleY(.96f)?.setDuration(140)
                        ?.withEndAction {
                            activity.messageRecyclerView.findViewHolderForAdapterPosition(pos)
                                ?.itemView?.animate()?.scaleX(1f)?.scaleY(1f)?.duration = 140
                        }?.start()
                }, 280)
            }
        }
        // Recording calls need both recordingAllowed and a non-null recorder; action 10 passes
        // true and action 11 passes false.
        10 -> if (activity.recordingAllowed && activity.recorder != null) activity.finishAudioRecording(true)
        11 -> if (activity.recordingAllowed && activity.recorder != null) activity.finishAudioRecording(false)
        12 -> activity.gifPicker.launch("image/gif")
        13 -> activity.openCamera()
        // Sends the first selected item, in selectedUris order, that maps to a known non-video
        // media item. If there is none, a toast asks for an image.
        14 -> activity.mediaAttachmentAdapter.selectedUris.asSequence().mapNotNull { uri -> activity.mediaAttachmentAdapter.mediaItems.firstOrNull { it.uri == uri } }.firstOrNull { !it.isVideo }
            ?.let { activity.sendMedia(it.uri) }
            ?: Toast.makeText(activity, "请先选择一张图片", Toast.LENGTH_SHORT).show()
        15 -> activity.hideAttachmentSheet()
        else -> {
            // Any other code opens the profile screen with the room id and the current title text.
            activity.startActivity(
                Intent(activity, ProfileActivity::class.java)
                    .putExtra("room_id", activity.roomId)
                    .putExtra("title", activity.chatTitleText.text.toString())
            )
        }
        }
    }
}
