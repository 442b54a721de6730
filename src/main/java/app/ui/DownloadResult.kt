package app.ui

/** What asking DownloadManager for the update package came to. */
sealed class DownloadResult {
    /** The link is missing or not http(s). */
    object Invalid : DownloadResult()

    /** The tracked download is still running or already finished. */
    object Active : DownloadResult()

    /** A new download was queued under [downloadId]. */
    data class Enqueued(val downloadId: Long) : DownloadResult()

    /** DownloadManager refused the request. */
    object Failed : DownloadResult()
}
