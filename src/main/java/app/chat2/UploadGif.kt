package app.chat2

import app.model.SaveGifFavoriteRequest
import okhttp3.MultipartBody

internal class UploadGif(private val service: ChatRepository, private val part: MultipartBody.Part, private val fileName: String) {
  suspend operator fun invoke() = run {
    // The upload runs to completion first, and its returned url is saved as a favorite together
    // with fileName.
    val url = service.uploadMedia(part).getOrThrow().url
    service.scope.createGif(SaveGifFavoriteRequest(url, fileName))
  }
}
