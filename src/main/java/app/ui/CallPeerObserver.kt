/*
 * Relays WebRTC peer connection events into the IncomingCallActivity that owns the call. Each
 * locally gathered ICE candidate is appended to the activity's outgoingCandidates and a candidate
 * flush is started. Incoming video tracks are attached to the remote_video view, and connection
 * state changes are posted to the UI thread. Every other observer callback does nothing, so
 * signaling, ICE connection, stream and data channel events have no effect here.
 */
package app.ui

import android.view.View
import app.chat.ChatRunnable
import com.cysara.changliao.IncomingCallActivity
import com.cysara.changliao.R
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

class CallPeerObserver(
    private val activity: IncomingCallActivity
) : PeerConnection.Observer {
    /**
     * The candidate is queued in outgoingCandidates and a flush is started, instead of being sent from
     * this callback.
     */
    override fun onIceCandidate(candidate: IceCandidate) {
        // Appending before starting the flush means the flush already finds this candidate in the
        // queue.
        activity.outgoingCandidates += candidate
        IncomingCallActivity.startCandidateFlush(activity)
    }

    /**
     * Only video tracks are rendered, on the renderer that fills the screen (remote_video).
     */
    override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) {
        (receiver.track() as? VideoTrack)?.addSink(activity.findViewById<View>(R.id.remote_video) as VideoSink)
    }

    override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
        // The new state and the activity are handed to ChatRunnable through runOnUiThread, so its
        // handling runs on the main thread rather than on the thread that delivered this callback.
        activity.runOnUiThread(ChatRunnable(18, newState, activity))
    }

    override fun onSignalingChange(newState: PeerConnection.SignalingState) = Unit

    override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) = Unit

    override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit

    override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) = Unit

    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit

    override fun onAddStream(stream: MediaStream) = Unit

    override fun onRemoveStream(stream: MediaStream) = Unit

    override fun onDataChannel(channel: DataChannel) = Unit

    override fun onRenegotiationNeeded() = Unit
}
