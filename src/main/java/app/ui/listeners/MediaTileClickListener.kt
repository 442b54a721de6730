package app.ui.listeners

import android.view.View
import app.chat.ui.MediaAdapter
import app.chat.ui.MediaItem
import com.cysara.changliao.ChatActivity

/**
 * Taps in the attachment picker grid (MediaAdapter). Kind 18 is the camera tile and calls the
 * adapter's bindCameraPreview; kind 6 is a tap on a media tile (media item, its selection-badge
 * listener, the adapter and the holder): it chooses the item, and a chosen picture opens in the
 * image editor.
 */
class MediaTileClickListener private constructor(
    private val kind: Int,
    private val target: Any,
    private val adapter: MediaAdapter?,
) : View.OnClickListener {

    constructor(kind: Int, adapter: MediaAdapter) : this(kind, adapter, adapter)

    constructor(kind: Int, mediaItem: Any, selectionClick: View.OnClickListener, adapter: MediaAdapter, holder: Any) :
        this(kind, mediaItem, adapter)

    override fun onClick(view: View) {
        when (kind) {
            18 -> (target as MediaAdapter).bindCameraPreview.invoke(null)
            // A picture already chosen opens in the image editor; any other tap chooses or drops it.
            else -> if (target is MediaItem && !target.isVideo && adapter?.selectedUris?.contains(target.uri) == true) {
                (view.context as? ChatActivity)?.editAttachment(target.uri)
            } else adapter?.onImagePreview?.invoke(target)
        }
    }
}
