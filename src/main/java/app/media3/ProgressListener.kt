package app.media3

/**
 * onProgress receives 0-100 updates (-1 when the length is unknown); onResult receives the
 * downloaded file, or null on failure.
 */
data class ProgressListener(
    val onProgress: (Int) -> Unit,
    val onResult: (java.io.File?) -> Unit
)
