package app.media3

import android.net.Uri
import app.ui.MemberViewHolder
import java.io.File

/**
 * Receives a video thumbnail made by [VideoCache.loadVideoAsync]. Kind 1 shows it in a media
 * list row, unless the row was bound to another video meanwhile (its icon's tag is the video key).
 */
class MediaLoadCallback(
    private val kind: Int,
    private val holder: Any,
    private val videoKey: String,
) : (File?) -> Unit {
    override fun invoke(file: File?) {
        when (kind) {
            1 -> {
                val iconView = (holder as MemberViewHolder).iconView
                if (file != null && iconView.tag == videoKey) iconView.setImageURI(Uri.fromFile(file))
            }
        }
    }
}
