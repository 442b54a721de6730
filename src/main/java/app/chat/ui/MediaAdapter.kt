/*
 * Backs a media picker grid in which position 0 is a camera tile and each later position shows
 * mediaItems[position - 1]. Each media cell has a thumbnail, a duration label for videos and a
 * numbered selection badge. selectedUris keeps picked URIs in pick order, and each badge shows its
 * URI's 1-based place in that order. submitItems replaces the list, drops selections that are no
 * longer present and reports the count through onSelectionChanged. The click listeners built on
 * each bind receive the adapter, the item and the holder.
 */
package app.chat.ui

import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.cysara.changliao.R
import app.chat.actions.ActionCallback
import app.image.TaskFunction
import app.ui.ActionClickListener2
import app.ui.AttachmentBarUpdater
import app.ui.listeners.MediaTileClickListener
import android.view.View

class MediaAdapter(
    val onCameraTap: TaskFunction,
    val bindCameraPreview: ActionCallback,
    val onImagePreview: AttachmentBarUpdater,
    val onSelectionChanged: AttachmentBarUpdater,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val maxSelection: Int = 9
    val mediaItems = ArrayList<MediaItem>()
    /**
     * A linked set ignores duplicate picks and keeps insertion order, and that order decides the
     * badge numbers.
     */
    val selectedUris = linkedSetOf<Uri>()
    val uriCache = LinkedHashMap<Any, Any>()

    fun submitItems(items: List<MediaItem>) {
        mediaItems.clear()
        mediaItems.addAll(items)
        // Selections whose URI is gone from the new list are dropped. If A, B and C were picked
        // and the new list holds only A and C, the selection becomes A, C and C's badge changes
        // from 3 to 2.
        val existing = items.map { it.uri }.toSet()
        selectedUris.retainAll(existing)
        notifyDataSetChanged()
        // Reported even when nothing was removed, so the listener always sees the count after
        // pruning.
        onSelectionChanged(selectedUris.size)
    }

    /** The selected URIs in the order they were picked (the insertion order of selectedUris). */
    val selectionOrder: MutableSet<Uri> get() = selectedUris

    fun refresh() = notifyDataSetChanged()

    fun notifyItemChangedAt(position: Int) = notifyItemChanged(position)

    // One extra slot for the camera tile at position 0
    override fun getItemCount(): Int = mediaItems.size + 1

    /**
     * View type 0 is the camera tile and 1 is media. onCreateViewHolder relies on the same values.
     */
    override fun getItemViewType(position: Int): Int = if (position == 0) 0 else 1

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == 0) {
            val view = inflater.inflate(R.layout.item_media_camera, parent, false)
            CameraViewHolder(this, view)
        } else {
            val view = inflater.inflate(R.layout.item_media_cell, parent, false)
            MediaViewHolder(this, view)
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
    ) {
        if (holder is CameraViewHolder) {
            val view = holder.previewView
            // The live preview is bound once the tile is laid out; a tap opens the camera.
            view.post { bindCameraPreview(view) }
            val layout = holder.itemView
            layout.setOnClickListener { onCameraTap() }
        } else {
            val mediaHolder = holder as MediaViewHolder
            // The camera tile occupies position 0, so position 1 maps to mediaItems[0].
            val mediaItem = mediaItems[position - 1]
            val uri = mediaItem.uri
            val view = mediaHolder.thumbnail
            // The thumbnail is loaded at 420x420 pixels rather than full size.
            view.load(uri) { size(420, 420) }
            val shouldShowDuration = mediaItem.isVideo
            val durationView = mediaHolder.durationText
            durationView.setVisibility(if (shouldShowDuration) View.VISIBLE else View.GONE)
            val adapter = mediaHolder.adapter
            // Computed for every item, but shown only for videos. For example, 125500 ms gives 125
            // s and "2:05". Minutes are not wrapped into hours, so 3725 s gives "62:05".
            val totalSeconds = mediaItem.durationMs / 1000
            val minutes = totalSeconds / 60
            val seconds = totalSeconds % 60
            val formatted: String = String.format("%d:%02d", minutes, seconds)
            durationView.setText(formatted)
            val selected = adapter.selectedUris.contains(mediaItem.uri)
            val selectionView = mediaHolder.selectionBadge
            var textValue = ""
            selectionView.setVisibility(View.VISIBLE)
            val itemView = mediaHolder.itemView
            if (selected) {
                // indexOf walks the linked set in pick order, so the third URI picked has index 2
                // and shows badge "3". The local position here shadows the bind position.
                val index = adapter.selectedUris.indexOf(mediaItem.uri)
                val position = index + 1
                selectionView.setBackgroundResource(R.drawable.bg_media_selected)
                textValue = position.toString()
                selectionView.setText(textValue)
                selectionView.setTextColor(itemView.context.getColor(R.color.ui_white))
            } else {
                selectionView.setBackgroundResource(R.drawable.bg_media_unselected)
                selectionView.setText(textValue)
            }
            itemView.setAlpha(if (selected) 0.92f else 1.0f)
            // One listener serves both the badge and the tile's own click listener.
            val selectionClick = ActionClickListener2(adapter, mediaItem, mediaHolder, 6)
            selectionView.setOnClickListener(selectionClick)
            itemView.setOnClickListener(MediaTileClickListener(6, mediaItem, selectionClick, adapter, mediaHolder))
        }
    }
}
