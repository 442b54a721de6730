package app.chat2

import app.model.SaveGifFavoriteRequest

internal class SendUrlMessage(private val service: ChatRepository, private val request: B4.D_2, private val text: String) {
  suspend operator fun invoke() = run {
    // The upload runs to completion first, and its returned url is saved as a favorite together
    // with text.
    val url = service.uploadMedia(request).url
    service.scope.createGif(SaveGifFavoriteRequest(url, text))
  }
}
