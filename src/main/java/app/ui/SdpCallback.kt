package app.ui

import com.cysara.changliao.ChatActivity
import com.cysara.changliao.IncomingCallActivity
import org.webrtc.SessionDescription

class SdpCallback(
    private val activity: com.cysara.changliao.IncomingCallActivity,
    private val isOffer: Int,
) : (org.webrtc.SessionDescription) -> Unit {

    override fun invoke(desc: org.webrtc.SessionDescription) {
        when (isOffer) {
            // The SDP is sent only after setLocalDescription succeeds. A value of 0 sends "offer"
            // and any other value sends "answer". A null peerConnection throws.
            0 -> activity.peerConnection!!.setLocalDescription(
                ChatActivity.SdpObserver(onSuccess = { activity.sendJson("offer", mapOf("sdp" to desc.description)) }),
                desc,
            )
            else -> activity.peerConnection!!.setLocalDescription(
                ChatActivity.SdpObserver(onSuccess = { activity.sendJson("answer", mapOf("sdp" to desc.description)) }),
                desc,
            )
        }
    }
}
