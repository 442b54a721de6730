package app.media3

/**
 * One progress value is kept for every listener in the list.
 */
internal data class Download(
    val listeners: MutableList<Listener>,
    var progress: Int = 0
)
