/*
 * Uploads a request body by HTTP PUT to the upload URL in a MediaUploadUrlResponse, using the
 * shared ChatRepository.httpConfig client and suspending until the call completes.
 */
package app.chat2

import app.api.ResponseCallback
import app.model.MediaUploadUrlResponse
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Request
import okhttp3.RequestBody

internal class UploadBody(private val target: MediaUploadUrlResponse, private val body: RequestBody) {
  suspend operator fun invoke() {
    val client = ChatRepository.httpConfig
    val uploadUrl = target.uploadUrl
    // Suspends until the callback passed to enqueue resumes it. Cancelling the coroutine cancels
    // the call.
    suspendCancellableCoroutine<Any?> { cont ->
      val builder = Request.Builder()
      builder.url(uploadUrl)
      builder.method("PUT", body)
      val call = client.newCall(builder.build())
      cont.invokeOnCancellation { call.cancel() }
      // Resuming the coroutine is left to ResponseCallback, which receives the continuation.
      call.enqueue(ResponseCallback(cont, 0))
    }
  }
}
