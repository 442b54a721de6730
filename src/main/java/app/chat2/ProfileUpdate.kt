package app.chat2

/**
 * Only uploads the request and returns the uploadMedia result unchanged.
 */
internal class ProfileUpdate(private val service: ChatRepository, private val request: B4.D_2) { suspend operator fun invoke() = service.uploadMedia(request) }
