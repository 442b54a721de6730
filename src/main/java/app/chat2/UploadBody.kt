package app.chat2

import app.model.UploadUrlResponse
import kotlinx.coroutines.suspendCancellableCoroutine

internal class UploadBody(private val target: UploadUrlResponse, private val body: B4.L_2) {
  suspend operator fun invoke() {
    val client = ChatRepository.httpConfig
    val uploadUrl = target.uploadUrl
    // Suspends until the callback passed to call.e resumes it. Cancelling the coroutine hands call
    // to the registered cancellation handler.
    suspendCancellableCoroutine<Unit> { cont ->
      val builder = B4.I_2()
      builder.p(uploadUrl)
      builder.l("PUT", body)
      val call = client.a(builder.g())
      cont.invokeOnCancellation(g2.b_2(1, call))
      call.e(l4.f_2(cont, 0))
    }
  }
}
