package app.ui.listeners

import android.view.View
import app.chat.ui.MediaAdapter

/**
 * Taps in the attachment picker grid (MediaAdapter). Kind 18 is the camera tile and calls the
 * adapter's onCameraClick; kind 6 is a tap on a media tile (media item, its selection-badge
 * listener, the adapter and the holder), which opens the item's preview.
 */
class AttachMenuStateListener private constructor(
    private val kind: Int,
    private val target: Any,
    private val adapter: MediaAdapter?,
) : View.OnClickListener {

    constructor(kind: Int, adapter: MediaAdapter) : this(kind, adapter, adapter)

    constructor(kind: Int, mediaItem: Any, selectionClick: View.OnClickListener, adapter: MediaAdapter, holder: Any) :
        this(kind, mediaItem, adapter)

    override fun onClick(view: View) {
        when (kind) {
            18 -> (target as MediaAdapter).onCameraClick.invoke(null)
            else -> adapter?.onImagePreview?.invoke(target)
        }
    }
}
