/*
 * Holds a download's progress listeners and its current progress value, which defaults to zero.
 */
package app.media3

data class DownloadState(
    val listeners: MutableList<ProgressListener>,
    var progress: Int = 0
)
