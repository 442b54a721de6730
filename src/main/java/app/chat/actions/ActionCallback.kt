/*
 * Dispatches callbacks from the chat screen, its message adapter and the user search screen to one
 * action each. The action is chosen by functionId, and the stored receiver and the single argument
 * are cast to the types that case needs, so a mismatched receiver or argument throws
 * ClassCastException. Most cases act on a MessageItem and call back into ChatActivity, its adapter
 * and its repository. Resend cases first mark the message as sending, then launch work on the
 * activity's lifecycleScope and swap in the result or mark the message failed.
 */
package app.chat.actions

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.text.InputFilter
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.camera.view.PreviewView
import androidx.lifecycle.lifecycleScope
import app.api.ApiClient
import app.chat.ui.ChatAdapter
import app.model.DiscoverableGroup
import app.model.MessageItem
import app.model.UserSummary
import androidx.appcompat.app.AlertDialog.Builder as AlertDialogBuilder
import app.ui.DeleteEventListener
import app.ui.PositiveButtonShowListener
import app.ui.MediaSendCoroutine
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import com.cysara.changliao.ChatActivity
import com.cysara.changliao.ForwardPickerActivity
import com.cysara.changliao.RedPacketActivity
import com.cysara.changliao.UserDetailActivity
import com.cysara.changliao.UserSearchActivity
import kotlinx.coroutines.launch
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * A one-argument function reference whose behaviour is fixed by the functionId given at
 * construction, while receiver names the object that each case casts and calls into.
 */
class ActionCallback(
    arity: Int, receiver: Any?, owner: Class<*>?, name: String, signature: String,
    flags: Int, val functionId: Int
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags),
    Function1<Any?, Any?> {
    /**
     * Yields Unit for every case except 15, which returns early with the adapter's resolved media
     * URL.
     */
    override fun invoke(arg: Any?): Any? {
        when (functionId) {
            // 1: onMessageResend(msg)
            1 -> {
                val msg = arg as MessageItem
                (receiver as ChatActivity).onMessageResend(msg)
            }

            // 2: removeMessageLocally(eventId)
            2 -> {
                val eventId = arg as String
                (receiver as ChatActivity).removeMessageLocally(eventId)
            }

            // 3: retry sending a failed message
            3 -> {
                val failed = arg as MessageItem
                val activity = receiver as ChatActivity
                // Only album images whose URL parses to a content or file URI are kept, since only
                // those point at local data that can be uploaded again; URLs with any other scheme
                // or none are dropped.
                if (failed.msgtype == "m.album") {
                    val albumUris = failed.images.orEmpty().mapNotNull { image ->
                        image.mediaUrl?.let { url -> Uri.parse(url) }
                    }.filterTo(ArrayList()) { uri ->
                        uri.scheme in listOf("content", "file")
                    }
                    // An album resend needs at least two usable images: three images with one gone
                    // still retries with two, but one remaining only shows a toast and starts no
                    // send.
                    if (albumUris.size < 2) {
                        Toast.makeText(activity, "本地相册文件已不可用，无法重试", Toast.LENGTH_SHORT).show()
                    } else {
                        // The placeholder keyed by the failed eventId is switched to sending
                        // before the coroutine starts, so the UI reflects the retry at once.
                        activity.adapter.markSending(failed.eventId)
                        // The replied-to message is rebuilt from the reply fields
                        val replyToEventId = failed.replyToEventId
                        // Rebuilds the quoted message from the failed one: eventId becomes
                        // replyToEventId, sender becomes replyToSender or the failed sender, body
                        // becomes replyToBody, and here msgtype is forced to m.text and images
                        // cleared so the album's images are not carried over. Null when the failed
                        // message quoted nothing.
                        val retryBody = if (replyToEventId == null) {
                            null
                        } else {
                            failed.copy(
                                eventId = replyToEventId,
                                sender = failed.replyToSender ?: failed.sender,
                                body = failed.replyToBody,
                                msgtype = "m.text",
                                images = null,
                                replyToEventId = null
                            )
                        }

                        activity.lifecycleScope.launch {
                            // run receives the launched coroutine's scope, along with the failed
                            // eventId and the filtered URIs.
                            MediaSendCoroutine(activity, failed.body.orEmpty(), failed.eventId, albumUris, retryBody).run(this)
                        }
                    }
                } else {
                    val failedMediaUrl = failed.mediaUrl
                    // Text, and any non-album message with a null or blank mediaUrl (for example
                    // an image whose URL was lost), is resent as plain text from its body.
                    if (failed.msgtype == "m.text" || failedMediaUrl.isNullOrBlank()) {
                        activity.adapter.markSending(failed.eventId)
                        val replyToEventId = failed.replyToEventId
                        // Same quoted-message rebuild as the album path, but the copied msgtype
                        // and images are left as they are.
                        val retryBody = if (replyToEventId == null) {
                            null
                        } else {
                            failed.copy(
                                eventId = replyToEventId,
                                sender = failed.replyToSender ?: failed.sender,
                                body = failed.replyToBody,
                                replyToEventId = null
                            )
                        }

                        activity.lifecycleScope.launch {
                            // On success the adapter replaces the placeholder keyed by the failed
                            // eventId with the returned message; on failure it is marked failed
                            // again and the error text is shown.
                            activity.repository.sendTextMessage(activity.roomId, failed.body.orEmpty(), retryBody, emptyList())
                                .onSuccess { activity.adapter.replaceMessage(failed.eventId, it) }
                                .onFailure { activity.adapter.markFailed(failed.eventId); activity.showSendError(it.message) }
                        }
                    } else {
                        val uri = Uri.parse(failedMediaUrl)
                        // Single media also accepts android.resource URIs besides content and
                        // file; any other scheme only shows a toast and leaves the message
                        // untouched.
                        if (uri.scheme !in listOf("content", "file", "android.resource")) {
                            Toast.makeText(activity, "本地文件已不可用，无法重试", Toast.LENGTH_SHORT).show()
                        } else {
                            activity.adapter.markSending(failed.eventId)
                            val replyToEventId = failed.replyToEventId
                            val retryBody = if (replyToEventId == null) {
                                null
                            } else {
                                failed.copy(
                                    eventId = replyToEventId,
                                    sender = failed.replyToSender ?: failed.sender,
                                    body = failed.replyToBody,
                                    replyToEventId = null
                                )
                            }

                            activity.lifecycleScope.launch {
                                // A missing msgtype is sent as m.file; the failed eventId is
                                // passed so the result can stand in for the placeholder, which is
                                // replaced by the returned message.
                                activity.sendMessageRequest(uri, failed.msgtype ?: "m.file", failed.body.orEmpty(), failed.roundVideo, retryBody, failed.eventId)
                                    .onSuccess { activity.adapter.replaceMessage(failed.eventId, it.message) }
                                    .onFailure { activity.adapter.markFailed(failed.eventId); activity.showSendError(it.message) }
                            }
                        }
                    }
                }
            }

            // 4: copy the message text, or a placeholder for its type
            4 -> {
                val msg = arg as MessageItem
                val activity = receiver as ChatActivity
                // The string key is the value of Context.CLIPBOARD_SERVICE.
                val clipboard = activity.getSystemService("clipboard") as ClipboardManager
                val body = msg.body.orEmpty()
                // Media types fall back to a bracketed placeholder only when the body is blank. An
                // album whose body is exactly "相册" counts as blank and copies as "[相册]". A contact
                // card uses the display name, then the username, then "联系人". A red packet ignores
                // its body, and unknown types behave like media.
                val text = when (msg.msgtype) {
                    "m.text" -> body
                    "m.notice" -> body
                    "m.image", "m.gif" -> body.ifBlank { "[图片]" }
                    "m.audio" -> body.ifBlank { "[语音]" }
                    "m.video" -> body.ifBlank { "[视频]" }
                    "m.album" -> body.takeIf { value ->
                        value.isNotBlank() && value != "相册"
                    } ?: "[相册]"
                    "m.file" -> body.ifBlank { "[文件]" }
                    "m.contact" -> "[名片] " + (msg.contactDisplayName ?: msg.contactUsername ?: "联系人")
                    "m.red_packet" -> "[红包]"
                    else -> body.ifBlank { "[消息]" }
                }
                clipboard.setPrimaryClip(ClipData.newPlainText("message", text))
                Toast.makeText(activity, "已复制", Toast.LENGTH_SHORT).show()
            }

            // 5: open the forward picker for msg
            5 -> {
                val msg = arg as MessageItem
                val activity = receiver as ChatActivity
                val currentRoomId = activity.roomId
                // The whole message is serialized with ApiClient's Gson so the picker can rebuild
                // it, and the current room id is passed alongside it.
                val intent = Intent(activity, ForwardPickerActivity::class.java)
                    .putExtra("current_room_id", currentRoomId)
                    .putExtra("message_json", ApiClient.instance.getGson().toJson(msg))
                activity.startActivity(intent)
            }

            // 6: confirm recalling msg for all members
            6 -> {
                val msg = arg as MessageItem
                val activity = receiver as ChatActivity
                val builder = AlertDialogBuilder(activity).setTitle("撤回消息")
                builder.setMessage("撤回后，所有成员都将删除这条消息。")
                builder.setNegativeButton("取消", null)
                // The listener gets the message and the value 0; the local delete case differs
                // only in its texts and in passing 1.
                builder.setPositiveButton("撤回", DeleteEventListener(activity, msg, 0))
                builder.show()
            }

            // 7: confirm removing msg from this device only
            7 -> {
                val msg = arg as MessageItem
                val activity = receiver as ChatActivity
                val builder = AlertDialogBuilder(activity).setTitle("删除消息")
                builder.setMessage("仅从此移动端删除，其他设备仍会保留该消息。")
                builder.setNegativeButton("取消", null)
                builder.setPositiveButton("删除", DeleteEventListener(activity, msg, 1))
                builder.show()
            }

            // 8: open the profile of a shared contact
            8 -> {
                val msg = arg as MessageItem
                val activity = receiver as ChatActivity
                val username = msg.contactUsername
                // A card without a username opens nothing.
                if (username != null) {
                    // A missing or non-numeric contactUserId gives 0, for example "abc" becomes
                    // 0L, while the raw string is still passed as the second field.
                    val userId = msg.contactUserId?.toLongOrNull() ?: 0L
                    val intent = UserDetailActivity.intent(
                        activity, UserSummary(
                            userId,
                            msg.contactUserId,
                            username,
                            "",
                            msg.contactDisplayName,
                            msg.contactAvatarUrl,
                            msg.contactPrivileged
                        ), null, false, UserDetailActivity.FROM_CONTACT_CARD
                    )
                    activity.startActivity(intent)
                }
            }

            // 9: open the red packet screen
            9 -> {
                val msg = arg as MessageItem
                val activity = receiver as ChatActivity
                // A blank packet id is treated as absent, so nothing opens; redPacketPending is
                // set before the activity starts.
                val packetId = msg.redPacketId?.takeIf { id -> id.isNotBlank() }
                if (packetId != null) {
                    activity.redPacketPending = true
                    val intent = Intent(activity, RedPacketActivity::class.java)
                        .putExtra("packet_id", packetId)
                    activity.startActivity(intent)
                }
            }

            // 10: show the profile sheet of the message sender
            10 -> {
                val msg = arg as MessageItem
                val activity = receiver as ChatActivity
                // Any non-null sender field can identify the member, and a member matches when any
                // of its four identity fields equals any candidate; the first matching room member
                // wins.
                val candidates = setOfNotNull(
                    msg.sender,
                    msg.senderUserId,
                    msg.senderName
                )
                val matchedMember = activity.roomProfile?.members?.firstOrNull { member ->
                    member.matrixUserId in candidates || member.username in candidates
                            || member.displayName in candidates
                            || member.mentionToken in candidates
                }
                val sender = msg.sender.trim()
                // Reduces an id like "@user:host" to "user"; when that leaves a blank string, the
                // trimmed senderName is used instead.
                val senderUsername = sender.removePrefix("@").substringBefore(":")
                val normalizedUsername = senderUsername.ifBlank {
                    msg.senderName?.trim().orEmpty()
                }
                // A numeric mentionToken of the matched member is preferred, then a numeric
                // senderUserId, else 0.
                val senderUserId = matchedMember?.mentionToken?.toLongOrNull()
                    ?: msg.senderUserId?.toLongOrNull() ?: 0L
                val user = UserSummary(
                    senderUserId,
                    matchedMember?.mentionToken ?: msg.senderUserId,
                    matchedMember?.username ?: normalizedUsername,
                    matchedMember?.matrixUserId ?: sender.takeIf { value ->
                        value.startsWith("@")
                    }.orEmpty(),
                    matchedMember?.displayName ?: msg.senderName,
                    matchedMember?.avatarUrl ?: msg.senderAvatarUrl,
                    matchedMember?.privileged == true
                )
                activity.showUserSheet(
                    user,
                    msg.sender,
                    msg.senderUserId
                )
            }

            // 11: show the profile sheet of a mentioned member
            11 -> {
                val mentionText = arg as String
                val activity = receiver as ChatActivity
                // Unlike case 10, the mention text must equal one field exactly; with no room
                // profile or no match, no sheet opens.
                val matchedMember = activity.roomProfile?.members?.firstOrNull { member ->
                    member.matrixUserId == mentionText || member.username == mentionText
                            || member.displayName == mentionText
                            || member.mentionToken == mentionText
                }
                if (matchedMember != null) {
                    val resolvedUserId = matchedMember.mentionToken?.toLongOrNull() ?: 0L
                    val user = UserSummary(
                        resolvedUserId,
                        matchedMember.mentionToken,
                        matchedMember.username,
                        matchedMember.matrixUserId,
                        matchedMember.displayName,
                        matchedMember.avatarUrl,
                        matchedMember.privileged
                    )
                    val senderUserId = matchedMember.matrixUserId
                    // The numeric userId goes as text, or null when absent, while the matrix id
                    // fills the sender slot.
                    val senderUserIdString = matchedMember.userId?.toString()
                    activity.showUserSheet(user, senderUserId, senderUserIdString)
                }
            }

            // 12: pin or unpin msg
            12 -> {
                val msg = arg as MessageItem
                // The pin state is left to togglePin, which is called whether or not any pins are
                // loaded.
                val currentPins = (receiver as ChatActivity).pinnedMessages
                if (currentPins.isNullOrEmpty().not()) {
                    currentPins.indexOfFirst { pin -> pin.eventId == msg.eventId }
                }
                // The menu entry pins the message, or unpins it when it is pinned already.
                (receiver as ChatActivity).togglePin(msg)
            }

            // 13: bind the camera preview while the attachment sheet is shown
            13 -> {
                val preview = arg as PreviewView
                val activity = receiver as ChatActivity
                // The preview is bound only while the attachment sheet is visible and the camera
                // permission is granted; otherwise the tile stays empty.
                if (activity.attachmentSheet.visibility == View.VISIBLE && ContextCompat.checkSelfPermission(
                        activity,
                        "android.permission.CAMERA"
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    // getInstance returns a future; the listener runs on the main executor once
                    // the provider is ready.
                    val provider = ProcessCameraProvider.getInstance(activity)
                    provider.addListener(
                        {
                            // Binds a live preview of the back camera to the sheet's camera tile.
                            runCatching {
                                val cameraProvider = provider.get()
                                val previewUseCase = Preview.Builder().build()
                                previewUseCase.setSurfaceProvider(preview.surfaceProvider)
                                // Unbinding every use case first stops earlier bindings from
                                // competing with the new preview, and runCatching drops any
                                // failure, such as a missing back camera, without a message.
                                cameraProvider.unbindAll()
                                cameraProvider.bindToLifecycle(activity, CameraSelector.DEFAULT_BACK_CAMERA, previewUseCase)
                            }
                        },
                        ContextCompat.getMainExecutor(activity)
                    )
                }
            }

            // 14: ask for a join request message
            14 -> {
                val group = arg as DiscoverableGroup
                val activity = receiver as UserSearchActivity
                // Groups already joined or with a pending request get no dialog.
                if (group.joined.not() && group.pending.not()) {
                    val input = EditText(activity).apply {
                        hint = "入群申请（可留空，最多 200 字）"
                        // Input is capped at 200 characters as typed, so the submit handler never
                        // sees a longer request.
                        filters = arrayOf(InputFilter.LengthFilter(200))
                    }
                    val dialog = AlertDialog.Builder(activity).setTitle("申请加入 " + group.title)
                        .setMessage("群 ID：" + group.groupId + "\n" + group.description)
                        .setView(input).setNegativeButton("取消", null)
                        .setPositiveButton("提交", null).create()
                    // Submit has no click listener when the dialog is built. Its handling is
                    // attached by PositiveButtonShowListener once the dialog is shown.
                    dialog.setOnShowListener(
                        PositiveButtonShowListener(
                            dialog, activity, group, input, 1
                        )
                    )
                    dialog.show()
                }
            }

            // 16: quote msg in the next message
            16 -> (receiver as ChatActivity).onReply(arg as MessageItem)

            // 17: jump to the message that msg quotes
            17 -> (receiver as ChatActivity).onQuotedClick(arg as MessageItem)

            // 15: resolveMediaUrl(url)
            15 -> {
                // Returning inside with() leaves invoke directly, skipping the final Unit.
                val url = arg as String
                with(receiver as ChatAdapter) {
                    return resolveMediaUrl(url)
                }
            }

            // default: report(e)
            else -> {
                // Any functionId not listed above treats arg as a Throwable and logs it.
                val e = arg as Throwable
                // The throwable is logged at warning level under the class tag and is not
                // rethrown.
                Log.w("ActionCallback", "callback failed", e)
            }
        }
        // Every case except 15 ends here, so callers get Unit whether or not the action did
        // anything.
        return Unit
    }
}
