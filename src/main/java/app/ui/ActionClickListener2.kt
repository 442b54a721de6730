/*
 * Handles clicks for several unrelated screens through one listener class, where the constructor's
 * three untyped arguments are cast according to mode. Modes 0 to 5 each run one action, such as
 * saving a chosen address, confirming a delete, opening a search result, toggling voice playback
 * or opening the points mall. Any other mode value toggles a media item's selection in a picker
 * adapter. The caller must pass argument types that match the mode, because every branch casts
 * without checking and a mismatch throws ClassCastException when the view is clicked.
 */
package app.ui

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.callbacks.MediaDownloadCallback
import app.chat.ui.AccountFragment
import app.chat.ui.MediaAdapter
import app.chat.ui.MediaItem
import app.chat.ui.MediaViewHolder
import app.chat.ui.MessageViewHolder
import app.media3.VoiceMessageCache
import app.model.RoomMediaItem
import app.model.MessageItem
import app.model.UserCodeUser
import app.model.UserSummary
import app.store.AddressStore
import com.cysara.changliao.PointsAddressActivity
import com.cysara.changliao.PointsAddressEditActivity
import com.cysara.changliao.PointsMallActivity
import org.json.JSONObject

/** Shared click listener; [mode] selects which action runs with the given arguments. */
class ActionClickListener2(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val mode: Int
) : View.OnClickListener {

    /**
     * Runs only the branch for mode and reads first, second and third in the roles that branch
     * expects.
     */
    override fun onClick(view: View?) {
        when (mode) {
            0 -> {
                val holder = third as MemberViewHolder
                val entry = second as RoomMediaItem
                (first as RoomEventHandler).invoke(entry, holder.titleView)
            }
            1 -> {
                // Reads the "id" field from the address JSON; getString throws JSONException if
                // that field is absent.
                val id = (second as JSONObject).getString("id")
                val store = first as AddressStore
                // Stores the id under the "selected" key in the store's preferences; apply()
                // writes it in the background, so the activity can finish straight away.
                store.prefs.edit().putString("selected", id).apply()
                (third as PointsAddressActivity).finish()
            }
            2 -> {
                val activity = first as PointsAddressEditActivity
                val builder = AlertDialog.Builder(activity)
                    .setTitle("删除该收货地址？")
                // A null listener on the negative button just closes the dialog, so nothing is
                // deleted.
                builder.setNegativeButton("取消", null)
                // The confirm action receives the store, the activity and the third argument;
                // nothing here changes until the user taps the positive button.
                builder.setPositiveButton("删除", DialogConfirmListener(second as AddressStore, activity, third as String))
                builder.show()
            }
            3 -> {
                // Copies username, display name and avatar URL into a UserSummary, filling the
                // remaining fields with fixed values (0L, null, an empty string).
                val user = second as UserCodeUser
                (first as SearchResultAdapter).onClick
                    .invoke(UserSummary(0L, null, user.username, "", user.displayName, user.avatarUrl), third as String)
            }
            4 -> {
                val holder = first as MessageViewHolder
                // Clicks are ignored while a clip is still being prepared, so repeated taps cannot
                // start a second load.
                if (!holder.isPreparing) {
                    val player = holder.mediaPlayer
                    val playButton = holder.playButton
                    // If this holder's player is already playing, the tap acts as stop and resets
                    // the button label and the progress bar to zero.
                    if (player != null && player.isPlaying) {
                        holder.stopPlayback()
                        playButton.text = "▶"
                        holder.progressView.setProgress(0.0f)
                    } else {
                        // Shows a waiting label, stops any earlier playback, then marks the holder
                        // as preparing and records which message is loading before playback
                        // starts.
                        playButton.text = "…"
                        holder.stopPlayback()
                        holder.isPreparing = true
                        val message = second as MessageItem
                        holder.playingEventId = message.eventId
                        val itemView = holder.itemView
                        val context = itemView.context
                        val url = third as String
                        // Play from the local cache when available, otherwise download first
                        val file = VoiceMessageCache.getCachedFile(context, url)
                        // Plays the cached file directly when one exists for the URL; otherwise
                        // playback waits until the download finishes.
                        if (file != null) {
                            MessageViewHolder.startPlayback(holder, message, file)
                        } else {
                            // The download callback gets mode 6 together with the holder and the
                            // message, so it can resume this same playback once the file arrives.
                            VoiceMessageCache.download(itemView.context, url, MediaDownloadCallback(6, holder, message))
                        }
                    }
                }
            }
            // Dismisses the dialog first, then starts the points mall through the fragment, using
            // the third argument as the Intent's context.
            5 -> {
                (first as Dialog).dismiss()
                val intent = Intent(third as Context, PointsMallActivity::class.java)
                (second as AccountFragment).startActivity(intent)
            }
            else -> {
                val adapter = first as MediaAdapter
                val uri = (second as MediaItem).uri
                val selected = adapter.selectedUris
                // Tapping an item that is already selected deselects it, which removes the URI
                // from both the selected set and the selection order.
                if (selected.contains(uri)) {
                    selected.remove(uri)
                    adapter.selectionOrder.remove(uri)
                } else {
                    val maxCount = adapter.maxSelection
                    // The limit only blocks adding new items. For example, with maxSelection 9 and
                    // 9 items selected, tapping a new item shows a toast, while tapping a selected
                    // item still removes it.
                    if (selected.size >= maxCount) {
                        Toast.makeText((third as MediaViewHolder).itemView.context, "最多只能选择 $maxCount 个媒体", Toast.LENGTH_SHORT).show()
                        // Returns early, so neither the adapter nor the selection callback is
                        // notified when the limit is reached.
                        return
                    }
                    selected.add(uri)
                }
                // Redraws every row and then reports the new selection count, for example 3 after
                // a third item is added.
                adapter.notifyDataSetChanged()
                adapter.onSelectionChanged.invoke(selected.size)
            }
        }
    }
}
