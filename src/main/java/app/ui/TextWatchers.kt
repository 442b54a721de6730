/*
 * Implements one TextWatcher whose behaviour is chosen by mode, casting target to the matching
 * screen in each callback. Mode 0 drives the chat input: it saves the draft, swaps the send button
 * and voice recorder, opens the mention picker after "@", and removes a whole mention when one of
 * its characters is backspaced, which needs beforeTextChanged to record the span before
 * afterTextChanged trims it. Mode 1 delays a group panel search, mode 2 refilters a chooser
 * dialog, and other modes start or clear a user search.
 */
package app.ui

import android.content.Intent
import android.text.Annotation
import android.text.Editable
import android.text.Spanned
import android.text.TextWatcher
import android.view.View
import androidx.lifecycle.lifecycleScope
import app.chat.ChatRunnable
import com.cysara.changliao.ChatActivity
import com.cysara.changliao.MentionPickerActivity
import com.cysara.changliao.R
import com.cysara.changliao.UserSearchActivity
import kotlinx.coroutines.launch

class TextWatchers(val mode: Int, val target: Any) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        when (mode) {
            0 -> {
                val activity = target as ChatActivity
                // suppressMentionEdit is true while afterTextChanged deletes the mention, so that
                // deletion is not treated as another backspace.
                if (activity.suppressMentionEdit) return
                // Only a single character replaced by nothing in styled text can hit a mention.
                if (count != 1 || after != 0 || s !is Spanned) return
                val spanned = s
                val safeEnd = (start + 1).coerceAtMost(spanned.length)
                val annotations = spanned.getSpans(start, safeEnd, Annotation::class.java)
                val mention = annotations.firstOrNull { it.key == "mention" } ?: return
                // Remember the mention hit by a single-character delete so it can be removed whole.
                activity.mentionRange = IntRange(spanned.getSpanStart(mention), spanned.getSpanEnd(mention))
            }
        }
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        when (mode) {
            0 -> {
                val activity = target as ChatActivity
                // The draft is saved on every change, including an empty string when the input is
                // cleared.
                activity.repository.syncManager.setDraft(activity.roomId, s?.toString().orEmpty())
                val hasText = !s.isNullOrBlank()
                activity.sendButton.visibility = if (hasText) View.VISIBLE else View.GONE
                if (hasText) {
                    activity.recordButton.visibility = View.GONE
                    activity.recordButton.isEnabled = false
                    activity.audioRecordView.visibility = View.GONE
                    activity.audioRecordView.isEnabled = false
                    activity.audioRecordView.binding.recordCircle.visibility = View.GONE
                    activity.audioRecordView.binding.recordCircle.animate().cancel()
                    activity.sendButton.bringToFront()
                    activity.findViewById<View>(R.id.imageSendButtonRight).bringToFront()
                } else {
                    activity.recordButton.isEnabled = true
                    activity.setVoiceMode(false)
                }
                if (activity.mentionEnabled && !activity.mentionPickerOpen) {
                    val cursor = activity.messageInput.selectionStart.coerceAtLeast(0)
                    val beforeCursor = activity.messageInput.text.subSequence(0, cursor).toString()
                    // Matches an "@" just before the cursor that starts the text or follows
                    // whitespace, so "a @" opens the picker but "mail@" does not.
                    val match = Regex("(^|\\s)@$").find(beforeCursor)
                    if (match != null && activity.mentionCandidates != null) {
                        val startIndex = match.range.first
                        // mentionStart points at the "@": for "hi @" the match starts on the space
                        // at 2, group 1 has length 1, so mentionStart is 3.
                        activity.mentionStart = startIndex + match.groupValues[1].length
                        // Marking the picker open before launching keeps later changes from
                        // launching it again while it is shown.
                        activity.mentionPickerOpen = true
                        activity.mentionPickerLauncher.launch(
                            Intent(activity, MentionPickerActivity::class.java)
                                .putExtra("room_id", activity.roomId)
                        )
                    }
                }
            }
            1 -> {
                val manager = target as GroupManagePanel
                // Each change drops the queued search and schedules a new one 300 ms later, so
                // only the last edit in a burst runs.
                manager.pendingSearch?.let { manager.mainHandler.removeCallbacks(it) }
                val query = s?.toString()?.trim().orEmpty()
                val search = ChatRunnable(16, query, manager)
                manager.mainHandler.postDelayed(search, 300L)
                manager.pendingSearch = search
            }
            2 -> {
                val dialog = target as ChooserDialog
                dialog.applySearch()
            }
            else -> {
                val text = s?.toString().orEmpty()
                val activity = target as UserSearchActivity
                activity.searchJob?.cancel(null)
                val keyword = text.trim()
                // Blank input shows the title prompt and clears results instead of searching.
                if (keyword.isBlank()) {
                    activity.progressBar.visibility = View.GONE
                    activity.adapter.setUsers(emptyList())
                    activity.stateText.setText(R.string.search_users_title)
                    activity.stateText.visibility = View.VISIBLE
                } else {
                    val newJob = activity.lifecycleScope.launch(block = DelayedUserSearch(activity, keyword))
                    activity.searchJob = newJob
                }
            }
        }
    }

    override fun afterTextChanged(s: Editable?) {
        when (mode) {
            0 -> {
                val activity = target as ChatActivity
                // Runs only after beforeTextChanged stored a mention range; clearing it first
                // keeps one deletion from being handled twice.
                val range = activity.mentionRange ?: return
                activity.mentionRange = null
                if (s == null) return
                activity.suppressMentionEdit = true
                // One character of the mention is already gone, so its end moved back by one.
                val safeStart = range.first.coerceAtMost(s.length)
                val safeEnd = (range.last - 1).coerceAtMost(s.length)
                // For a mention stored as 4..9, its remaining text now spans 4 to 8, so delete(4,
                // 8) removes the last four characters; the clamps keep both bounds within the
                // current text.
                if (safeEnd > safeStart) {
                    s.delete(safeStart, safeEnd)
                }
                activity.suppressMentionEdit = false
            }
        }
    }
}

private fun TextWatchers.onEditableChanged(s: Editable?) {
}

private fun TextWatchers.onEditableStart(s: Editable?) {
}

private fun TextWatchers.onEditableEnd(s: Editable?) {
}

private fun TextWatchers.onTextChangeStart(s: CharSequence?, start: Int, before: Int, count: Int) {
}

private fun TextWatchers.onTextChangeDelta(s: CharSequence?, start: Int, before: Int, count: Int) {
}

private fun TextWatchers.onTextChangeEnd(s: CharSequence?, start: Int, before: Int, count: Int) {
}
