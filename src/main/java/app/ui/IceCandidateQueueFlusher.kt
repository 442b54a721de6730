/*
 * Sends the incoming call's queued outgoing ICE candidates one at a time, in queue order. The loop
 * stops when the queue is empty, the activity is released or the call id is blank.
 * IceCandidateQueueFlusher wraps it as a scope-taking suspend function and ignores the scope it is
 * given.
 */
package app.ui

import com.cysara.changliao.IncomingCallActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.webrtc.IceCandidate

/** IncomingCallActivity's sync job: [flushIceCandidateQueue] in the activity's scope. */
class IceCandidateQueueFlusher(private val activity: IncomingCallActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = activity.flushIceCandidateQueue()
}

/** 排空 ICE 候选队列，逐条发送，发送失败时 400 毫秒后重试。 */
suspend fun IncomingCallActivity.flushIceCandidateQueue() {
    while (!isReleased && callId.isNotBlank()) {
        val candidate = outgoingCandidates.peek() as IceCandidate? ?: break
        val ok = withContext(Dispatchers.IO) {
            repository.sendIceCandidate(callId, candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp)
        }.isSuccess
        // A candidate is removed only after a successful send, so a failure retries the same head
        // candidate and later ones never overtake it.
        if (ok) outgoingCandidates.poll() else delay(400)
    }
}
