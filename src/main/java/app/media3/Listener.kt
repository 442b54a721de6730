package app.media3

/**
 * progress receives Int updates; completion receives the final ChatActionResult.
 */
internal data class Listener(
    val progress: (Int) -> Unit,
    val completion: (ChatActionResult<VoiceMsg>) -> Unit
)
