package app.chat.ui

import android.net.Uri

/** One photo or video of the attachment grid. */
data class MediaItem(
    val uri: Uri,
    val isVideo: Boolean,
    val durationMs: Long,
)
