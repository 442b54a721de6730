package app.ui

import com.cysara.changliao.IncomingCallActivity
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Receives a freshly created local SDP. By default (isOffer 0 for an offer, anything else for an
 * answer) the description is applied as the local one, and once that succeeds the call goes on on
 * the UI thread: an offer starts the call (IncomingCallAction 4), an answer is sent back to the
 * caller (IncomingCallAction 5). Built with onCreated, it is itself the SdpObserver of
 * createOffer/createAnswer and hands the created description to that function instead.
 */
class SdpCallback(
    private val activity: IncomingCallActivity,
    private val isOffer: Int,
    private val onCreated: ((SessionDescription) -> Unit)? = null,
) : (SessionDescription) -> Unit, SdpObserver {

    constructor(activity: IncomingCallActivity, onCreated: (SessionDescription) -> Unit) : this(activity, 0, onCreated)

    override fun invoke(desc: SessionDescription) {
        // A null peerConnection throws.
        val next = IncomingCallAction(activity, if (isOffer == 0) 4 else 5)
        activity.peerConnection!!.setLocalDescription(
            object : SdpObserver {
                override fun onCreateSuccess(desc: SessionDescription?) {}
                override fun onSetSuccess() { activity.runOnUiThread { next.invoke() } }
                override fun onCreateFailure(error: String?) {}
                override fun onSetFailure(error: String?) { activity.runOnUiThread { activity.reportFailure("sdp_failed") } }
            },
            desc,
        )
    }

    override fun onCreateSuccess(desc: SessionDescription?) {
        if (desc == null) return
        activity.runOnUiThread { onCreated?.invoke(desc) ?: invoke(desc) }
    }

    override fun onSetSuccess() {}

    override fun onCreateFailure(error: String?) {
        activity.runOnUiThread { activity.reportFailure("sdp_failed") }
    }

    override fun onSetFailure(error: String?) {}
}
