/*
 * A suspend function object that sends the mid, m-line index and SDP of one WebRTC ICE candidate
 * to the repository under the activity's call id, and returns the repository's result.
 */
package app.ui

import com.cysara.changliao.IncomingCallActivity
import kotlinx.coroutines.CoroutineScope
import org.webrtc.IceCandidate

class IceCandidateSender(
    private val activity: IncomingCallActivity,
    private val candidate: IceCandidate
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = activity.repository.sendIceCandidate(
        activity.callId,
        candidate.sdpMid,
        candidate.sdpMLineIndex,
        candidate.sdp
    )
}
