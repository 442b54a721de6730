package app.ui

import com.cysara.changliao.IncomingCallActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.webrtc.IceCandidate

/** 排空 ICE 候选队列，逐条发送，发送失败时 400 毫秒后重试。 */
suspend fun IncomingCallActivity.flushIceCandidateQueue() {
    while (!isReleased && callId.isNotBlank()) {
        val candidate = pendingMessages.peek() as IceCandidate? ?: break
        val ok = withContext(Dispatchers.IO) {
            api.iceCandidate(
                IceCandidateRequest(
                    callId = callId,
                    candidate = candidate.sdp,
                    sdpMid = candidate.sdpMid,
                    sdpMLineIndex = candidate.sdpMLineIndex
                )
            )
        }.isSuccess
        if (ok) pendingMessages.poll() else delay(400)
    }
}
