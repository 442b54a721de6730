/*
 * Sets up a WebRTC call for the activity that owns it: it gathers ICE servers, builds a peer
 * connection, attaches local audio (and camera video for video calls), then either creates an
 * offer or applies the received one. The TURN server fetch runs on the IO dispatcher while the
 * WebRTC runtime initializes, and the two meet at the await. Every media object is stored on the
 * activity's fields, so the activity owns them after `connect` returns. Setup failures are
 * reported through `reportFailure` with a reason key rather than thrown.
 */
package app.ui

import com.cysara.changliao.IncomingCallActivity
import com.cysara.changliao.R
import app.store.CallSdpObserver
import app.webrtc.runtime.WebRtcRuntime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.webrtc.Camera2Enumerator
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper

class CallConnector(private val activity: IncomingCallActivity) {

    suspend fun connect(scope: CoroutineScope) {
        // Started before runtime initialization so the network fetch and the initialization
        // overlap; the result is awaited only once the runtime is ready.
        val iceSourceDeferred = scope.async(Dispatchers.IO) {
            activity.repository.getTurnIceServers(activity.intent.getStringExtra("room_id").orEmpty())
        }

        runCatching { WebRtcRuntime.awaitInitialization(activity) }
            .onFailure {
                activity.reportFailure("connect_failed")
                // Because `onFailure` is inline, this `return` leaves `connect` itself, not just
                // the lambda.
                return
            }

        val remoteIceServers = iceSourceDeferred.await()
        // Entries with no URLs are dropped, and credentials are set only when non-blank; for
        // example, two fetched servers, one with empty `urls`, yield one ICE server.
        val iceServers = buildList {
            remoteIceServers.forEach { server ->
                if (server.urls.isNotEmpty()) {
                    add(
                        PeerConnection.IceServer.builder(server.urls).apply {
                            if (!server.username.isNullOrBlank()) setUsername(server.username)
                            if (!server.credential.isNullOrBlank()) setPassword(server.credential)
                        }.createIceServer(),
                    )
                }
            }
        }.ifEmpty {
            // Used only when no usable server came back, so the connection always has at least one
            // STUN server.
            listOf(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer())
        }

        // The activity may have been released during the awaits above; stopping here avoids
        // creating a connection nobody will close.
        if (activity.isReleased) return

        val rtcConfig = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }

        // `createPeerConnection` can return null, which the next check turns into a reported
        // failure.
        activity.peerConnection = WebRtcRuntime.getPeerConnectionFactory()
            .createPeerConnection(rtcConfig, CallPeerObserver(activity))
        if (activity.peerConnection == null) {
            activity.reportFailure("connect_failed")
            return
        }

        activity.audioSource = WebRtcRuntime.getPeerConnectionFactory().createAudioSource(
            MediaConstraints().apply {
                mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
                mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
                mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
                mandatory.add(MediaConstraints.KeyValuePair("googHighpassFilter", "true"))
                mandatory.add(MediaConstraints.KeyValuePair("googTypingNoiseDetection", "true"))
            },
        )
        activity.audioTrack = WebRtcRuntime.getPeerConnectionFactory()
            .createAudioTrack("audio", activity.audioSource)
        // Audio and video are added under the same stream id, so the remote side sees them as one
        // stream.
        activity.peerConnection!!.addTrack(activity.audioTrack, listOf("stream"))

        if (activity.getCallType() == "video") {
            val localVideo = activity.findViewById<org.webrtc.SurfaceViewRenderer>(R.id.local_video)
            val remoteVideo = activity.findViewById<org.webrtc.SurfaceViewRenderer>(R.id.remote_video)
            // Both renderers must be initialized with the shared EGL context before any frames are
            // sunk into them.
            localVideo.init(WebRtcRuntime.getEglBase().eglBaseContext, null)
            remoteVideo.init(WebRtcRuntime.getEglBase().eglBaseContext, null)
            localVideo.setMirror(true)
            activity.findViewById<android.view.View>(R.id.local_video_frame).visibility = android.view.View.VISIBLE
            activity.findViewById<android.view.View>(R.id.local_lift_hint).visibility = android.view.View.VISIBLE
            activity.layoutVideoViews()

            val enumerator = Camera2Enumerator(activity)
            // A front-facing camera is preferred; otherwise the first device whose capturer can be
            // created is used, e.g. devices back "0" and front "1" pick "1".
            val capturer = enumerator.deviceNames
                .firstNotNullOfOrNull { it.takeIf(enumerator::isFrontFacing)?.let { name -> enumerator.createCapturer(name, null) } }
                ?: enumerator.deviceNames.firstNotNullOfOrNull { name -> enumerator.createCapturer(name, null) }
            activity.videoCapturer = capturer
            // This branch does not return, so the offer or answer steps below still run with only
            // the audio track.
            if (capturer == null) {
                activity.reportFailure("permission_denied")
            } else {
                activity.videoSource = WebRtcRuntime.getPeerConnectionFactory().createVideoSource(false)
                activity.surfaceTextureHelper = SurfaceTextureHelper.create("call-camera", WebRtcRuntime.getEglBase().eglBaseContext)
                // The capturer must be initialized with the source's observer before
                // `startCapture`, so frames flow into `videoSource`.
                activity.videoCapturer!!.initialize(
                    activity.surfaceTextureHelper,
                    activity,
                    activity.videoSource!!.capturerObserver,
                )
                // Requests 640×480 at 24 frames per second.
                activity.videoCapturer!!.startCapture(640, 480, 24)
                val localVideoTrack = WebRtcRuntime.getPeerConnectionFactory().createVideoTrack(
                    "video",
                    activity.videoSource!!,
                )
                localVideoTrack.addSink(localVideo)
                activity.peerConnection!!.addTrack(localVideoTrack, listOf("stream"))
            }
        }

        // The caller's side creates the offer; the callee applies the offer string passed in the
        // intent, which is empty if the extra is absent.
        if (activity.isOutgoingCall()) {
            activity.peerConnection!!.createOffer(
                CallSdpObserver(SdpCallback(activity, 0), activity, 23, false),
                MediaConstraints(),
            )
        } else {
            val remoteDescription = SessionDescription(
                SessionDescription.Type.OFFER,
                activity.intent.getStringExtra("offer").orEmpty(),
            )
            activity.peerConnection!!.setRemoteDescription(
                CallSdpObserver(IncomingCallAction(activity, 3), activity, 24, false),
                remoteDescription,
            )
        }
    }
}
