/*
 * Serves as the chat screen's callback for window insets, activity results and popup menus, with
 * the type code given at construction choosing the branch that runs. Each result branch casts the
 * untyped result to what its launcher returns: a permission map, an ActivityResult, a Boolean, a
 * Uri or a Uri list. A listener registered under the wrong type code therefore throws
 * ClassCastException. Results update state held by ChatActivity, such as the message input, the
 * mention markers, the pending edit URI and the media attachment adapter's items, selection and
 * URI cache.
 */
package app.ui

import android.app.Activity
import android.net.Uri
import android.text.Annotation
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import app.chat.ui.MediaItem
import com.cysara.changliao.ChatActivity
import com.cysara.changliao.R
import kotlinx.coroutines.launch

class ChatActivityListener(private val activity: ChatActivity, private val type: Int) :
    OnApplyWindowInsetsListener, ActivityResultCallback<Any?>, PopupMenu.OnMenuItemClickListener {

    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // Hide the emoji panel when the keyboard shows, unless it is pinned
        if (insets.isVisible(WindowInsetsCompat.Type.ime()) && activity.emojiPanel.visibility == View.VISIBLE && !activity.isEmojiPanelPinned) {
            activity.hideEmojiPanel()
        }
        // Insets are returned unchanged, so they are not consumed here.
        return insets
    }

    override fun onActivityResult(result: Any?) {
        when (type) {
            1 -> {
                // The grant map is not used; permissions are checked again on the activity before
                // opening the media sheet.
                result as Map<*, *>
                if (activity.hasMediaPermissions()) activity.openMediaPicker() else
                    Toast.makeText(activity, "需要照片和视频访问权限", Toast.LENGTH_SHORT).show()
            }
            2 -> {
                val grants = result as Map<String, Boolean>
                // all() on an empty map yields true, so an empty grant result counts as granted.
                val cameraGranted = grants.values.all { it == true }
                if (cameraGranted) {
                    Toast.makeText(activity, "权限已开启，请再次长按", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(activity, "录制需要相机和麦克风权限", Toast.LENGTH_SHORT).show()
                }
            }
            3 -> {
                // Insert the picked mention at the pending "@" position
                val res = result as ActivityResult
                // Cleared before any check, so a cancelled pick or an out-of-range caret still
                // ends the pending mention.
                activity.isMentionPending = false
                if (res.resultCode == Activity.RESULT_OK) {
                    // Missing extras fall back to empty strings rather than stopping the insert.
                    val name = res.data?.getStringExtra("name") ?: ""
                    val token = res.data?.getStringExtra("token") ?: ""
                    val end = activity.messageInput.selectionStart
                    // The caret must sit at or after the '@' start, otherwise nothing is inserted.
                    // Example: mentionStart 5, caret 8 after typing "@al", name "alice" gives
                    // chars 5 to 8 replaced by "@alice ".
                    if (activity.mentionStart >= 0 && end >= activity.mentionStart) {
                        val mentionText = "@$name "
                        activity.messageInput.text.replace(activity.mentionStart, end, mentionText)
                        // The spans leave out the trailing space. For "@alice " at 5, attachEnd is
                        // 5 + 6 = 11, while the caret goes to 5 + 7 = 12.
                        val attachEnd = activity.mentionStart + mentionText.trim().length
                        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge outside the
                        // annotation and the colour.
                        activity.messageInput.text.setSpan(
                            Annotation("mention", token), activity.mentionStart, attachEnd,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        activity.messageInput.text.setSpan(
                            ForegroundColorSpan(activity.getColor(R.color.md_theme_primary)),
                            activity.mentionStart, attachEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        activity.messageInput.setSelection(activity.mentionStart + mentionText.length)
                        activity.isMentionPending = false
                    }
                }
                // Focus returns to the input after every result, including cancels.
                activity.messageInput.requestFocus()
            }
            4 -> {
                // Replace an attachment with its edited image
                val res = result as ActivityResult
                val resultOk = res.resultCode == Activity.RESULT_OK
                if (resultOk) {
                    val outputUriStr = res.data?.getStringExtra("edited_image_uri")
                    if (outputUriStr != null) {
                        val outputUri = Uri.parse(outputUriStr)
                        val originalUri = activity.pendingOriginalUri
                        // The edit applies only while the original is still selected; an edit for
                        // an attachment deselected in the meantime is dropped.
                        if (originalUri != null && outputUri != null &&
                            activity.mediaAttachmentAdapter.selectedUris.contains(originalUri)
                        ) {
                            // The selection set is left as is; the edited copy is recorded in
                            // uriCache under the original URI.
                            activity.mediaAttachmentAdapter.uriCache[originalUri] = outputUri
                            val idx = activity.mediaAttachmentAdapter.mediaItems.indexOfFirst { it.uri == originalUri }
                            // The adapter is given index + 1; for example, item index 2 is
                            // refreshed at 3.
                            if (idx >= 0) activity.mediaAttachmentAdapter.notifyItemChangedAt(idx + 1)
                        }
                    }
                }
                // Cleared on success, cancel and failure alike, which ends the edit session.
                activity.pendingOriginalUri = null
                activity.isEditingImage = false
            }
            5 -> {
                if (result as Boolean) {
                    // Only a true result sends, and a null cameraUri sends nothing.
                    activity.cameraUri?.let { activity.sendMediaMessage(it, "m.image", "照片", false) }
                }
            }
            // A null Uri sends nothing; the GIF is sent inside lifecycleScope.
            6 -> {
                (result as Uri?)?.let { uri ->
                    activity.lifecycleScope.launch { ChatGifSender(activity, uri).send() }
                }
            }
            7 -> {
                (result as List<Uri>).let { uris ->
                    if (uris.isNotEmpty()) {
                        // The resolver's MIME type decides video or not; an unknown type falls
                        // back to "" and counts as not video.
                        val items = uris.map { uri ->
                            val mime = activity.contentResolver.getType(uri) ?: ""
                            MediaItem(uri, mime.startsWith("video/"), 0L)
                        }
                        activity.mediaAttachmentAdapter.submitItems(items)
                        // Cleared after submitting, so earlier picks and edits do not carry over.
                        activity.mediaAttachmentAdapter.selectedUris.clear()
                        activity.mediaAttachmentAdapter.uriCache.clear()
                        // Only picked URIs the adapter kept are selected, deduplicated, in pick
                        // order and capped at maxSelection.
                        val validUris = activity.mediaAttachmentAdapter.mediaItems.map { it.uri }.toSet()
                        // Example: picks [a, b, a, c], c not kept by the adapter, maxSelection 2:
                        // the filter gives [a, b, a], distinct gives [a, b], and take keeps [a,
                        // b].
                        activity.mediaAttachmentAdapter.selectedUris.addAll(
                            uris.filter { it in validUris }.distinct().take(activity.mediaAttachmentAdapter.maxSelection)
                        )
                        activity.mediaAttachmentAdapter.refresh()
                        // The listener is given the final count after refresh.
                        activity.mediaAttachmentAdapter.onSelectionChanged(activity.mediaAttachmentAdapter.selectedUris.size)
                    }
                }
            }
            8 -> {
                if (result as Boolean) activity.startCamera() else
                    Toast.makeText(activity, "需要相机权限才能拍摄", Toast.LENGTH_SHORT).show()
            }
            else -> {
                // Every type not matched above casts the result to Boolean, so a non-Boolean
                // result throws here.
                Toast.makeText(
                    activity,
                    if (result as Boolean) "权限已开启，请再次长按录音" else "需要麦克风权限才能录音",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (type) {
            10 -> {
                // Items are matched by title text, not by id, so the titles must match these
                // strings exactly.
                when (item.title.toString()) {
                    "清空历史消息" -> {
                        // A blank chat title falls back to a generic label in the dialog text.
                        val name = activity.chatTitleText.text.toString().let {
                            it.ifBlank { "此会话" }
                        }
                        // Clearing runs only from the positive button, through
                        // ChatConfirmDialogListener with code 2; the negative button just
                        // dismisses.
                        AlertDialog.Builder(activity)
                            .setTitle("清空历史消息")
                            .setMessage("只清空当前账号中与“$name”的历史记录，不会删除对方的消息。")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("清空", ChatConfirmDialogListener(2, activity))
                            .show()
                    }
                }
            }
            else -> {
                val title = item.title.toString()
                // Titles other than the two call entries are ignored.
                when (title) {
                    "语音通话" -> activity.startCall("audio")
                    "视频通话" -> activity.startCall("video")
                }
            }
        }
        // Always reports the click as handled, even for titles that match nothing.
        return true
    }
}
