/*
 * Runs the screen for one voice or video call, both for calls this device places and for calls it
 * receives, as chosen by isOutgoingCall. onCreate reads the call id from the intent and wires the
 * buttons. It registers callEventListener with EventDispatcher, starts signal polling and rings.
 * An outgoing call then goes straight to the permission check, while an incoming one keeps the
 * accept and reject buttons showing. Granted permissions lead to startConnecting, which switches
 * audio into communication mode and launches CallConnector. onSignalingMessage handles incoming
 * signals, and releaseResources tears everything down once and restores the audio settings saved
 * at connect time.
 */
package com.cysara.changliao

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.lifecycleScope
import app.api.ApiClient
import androidx.appcompat.app.AppCompatActivity
import app.ui.CallButtonClickListener
import app.ui.CallConnector
import app.ui.CallTicker
import app.ui.SyncUpdateHandler
import app.ui.flushIceCandidateQueue
import app.ui.IncomingCallAction
import app.ui.CallFailureCoroutine
import app.ui.CallEndSyncJob
import app.ui.RoomEventHandler
import app.ui.pollCallSignals
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.media.AppState
import app.chat2.ChatRepository
import app.notify.EventDispatcher
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription
import org.webrtc.VideoSource
import app.store.CallSdpObserver
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.util.concurrent.ConcurrentLinkedQueue

class IncomingCallActivity : AppCompatActivity() {
    companion object {
        const val DEFAULT_STATE = 0

        /**
         * Runs a full repository sync; only a successful result dispatches the two update events,
         * each with an empty JSON object as payload, and a failed one dispatches nothing.
         */
        suspend fun syncMessages(activity: IncomingCallActivity) {
            val result = activity.repository.syncAll(SyncUpdateHandler(0))
            if (result.isSuccess) {
                EventDispatcher.dispatch("messages_synced", "{}")
                EventDispatcher.dispatch("conversation_updated", "{}")
            }
        }

        /**
         * Launches flushIceCandidateQueue in the activity's lifecycleScope and keeps the job in
         * candidateFlushJob, so a later call can see whether a flush is still running.
         */
        fun startCandidateFlush(activity: IncomingCallActivity) {
            // Flushing starts only for a live call with an id, and never while an earlier flush job is
            // still active.
            if (activity.callId.isNotBlank() && !activity.isReleased) {
                val job = activity.candidateFlushJob
                if (job == null || !job.isActive) {
                    // Being in lifecycleScope, the flush job is cancelled when the activity is
                    // destroyed.
                    activity.candidateFlushJob = activity.lifecycleScope.launch { activity.flushIceCandidateQueue() }
                }
            }
        }
    }

    /**
     * Assigned in onCreate; syncMessages reads it, so it must not run before onCreate.
     */
    lateinit var repository: ChatRepository
    /**
     * Null before connecting and again after releaseResources; onSignalingMessage and
     * flushPendingCandidates treat null as not yet connected.
     */
    var peerConnection: PeerConnection? = null
    var videoSource: VideoSource? = null
    var audioSource: org.webrtc.AudioSource? = null
    var audioTrack: org.webrtc.AudioTrack? = null

    var videoCapturer: org.webrtc.CameraVideoCapturer? = null
    var surfaceTextureHelper: org.webrtc.SurfaceTextureHelper? = null

    /**
     * Set once by startConnecting, so a repeated accept or permission result does not redo audio
     * setup or launch a second connector.
     */
    var audioStarted = false
    /**
     * One-way flag set by releaseResources; signaling, failure reports, connecting and candidate
     * flushing all return early once it is true.
     */
    var isReleased = false
    /**
     * While true, a call_answered_elsewhere message is ignored.
     */
    var isConnected = false
    var isRinging = false
    /**
     * Empty when the intent has no call_id; then no notification is cancelled, no polling starts,
     * and any signal carrying a non-empty callId is dropped.
     */
    var callId = ""
    var callStartTime = 0L
    var pollJob: Job? = null
    /**
     * Holds "type:payload" keys for the activity's whole life, so an identical message delivered
     * twice is handled once.
     */
    val processedMessages = mutableSetOf<String>()
    val outgoingCandidates = ConcurrentLinkedQueue<IceCandidate>()
    /**
     * Remote candidates that arrived before a peer connection existed or before the remote
     * description was applied; drained by flushPendingCandidates.
     */
    val pendingCandidates = mutableListOf<IceCandidate>()
    var candidateFlushJob: Job? = null

    var isRemoteDescriptionSet = false
    /**
     * Set before setRemoteDescription is called, so a second call_answer arriving before the
     * observer reports back is ignored.
     */
    var isAnswerApplied = false

    lateinit var audioManager: AudioManager
    /**
     * Captured in startConnecting and written back in releaseResources; if connecting never ran,
     * MODE_NORMAL and false are restored.
     */
    var savedAudioMode = AudioManager.MODE_NORMAL
    var savedSpeakerphoneOn = false
    /**
     * Kept so releaseResources can abandon the same request object; stays null below API 26 or
     * before connecting.
     */
    var audioFocusRequest: AudioFocusRequest? = null

    /**
     * False puts the remote video full screen with the local video in the corner; true reverses
     * them in layoutVideoViews.
     */
    var isSwapped = false

    val mainHandler = Handler(Looper.getMainLooper())
    var toneGenerator: ToneGenerator? = null

    val stopToneRunnable = CallTicker(this, 1)


    var connectedAt = 0L
    val timeoutRunnable = CallTicker(this, 0)

    /** This side's EC P-256 key pair for the call's key exchange; its X.509 public key is sent Base64-encoded. */
    val keyPair: Lazy<KeyPair> = lazy { KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair() }

    /**
     * Both values are computed on first use and then fixed for the activity's life.
     */
    private val isOutgoing: Boolean by lazy { IncomingCallAction(this, 0)() as Boolean }
    private val callType: String by lazy { IncomingCallAction(this, 1)() as String }

    val callEventListener = RoomEventHandler(2, this)

    /** Microphone (and camera for video): with all granted the call connects, otherwise it ends. */
    val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.values.all { it }) startConnecting() else {
            Toast.makeText(this, "未获得通话所需权限", Toast.LENGTH_SHORT).show()
            reportFailure("permission_denied")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_incoming_call)

        repository = ChatRepository(this)

        callId = intent.getStringExtra("call_id") ?: ""
        // Cancels the notification that has no tag and the id callId.hashCode().
        if (callId.isNotBlank()) NotificationManagerCompat.from(this).cancel(null, callId.hashCode())
        audioManager = getSystemService(AudioManager::class.java)

        findViewById<TextView>(R.id.callerNameText).text = intent.getStringExtra("caller_name") ?: "联系人"
        // Only the exact value "video" is treated as a video call; any other type is handled as
        // voice.
        findViewById<TextView>(R.id.callStatusText).text = if (getCallType() == "video") "🎥" else "☎"

        findViewById<MaterialButton>(R.id.callAcceptBtn).setOnClickListener(CallButtonClickListener(this, 3))
        findViewById<MaterialButton>(R.id.callRejectBtn).setOnClickListener(CallButtonClickListener(this, 4))
        findViewById<MaterialButton>(R.id.callHangupBtn).setOnClickListener(CallButtonClickListener(this, 5))
        findViewById<View>(R.id.callSwapBtn).setOnClickListener(CallButtonClickListener(this, 6))
        findViewById<View>(R.id.callSwitchCameraBtn).setOnClickListener(CallButtonClickListener(this, 0))
        findViewById<View>(R.id.local_video).setOnClickListener(CallButtonClickListener(this, 1))
        findViewById<View>(R.id.remote_video).setOnClickListener(CallButtonClickListener(this, 2))
        // Voice calls hide both renderers.
        if (getCallType() != "video") {
            findViewById<View>(R.id.remote_video).visibility = View.GONE
            findViewById<View>(R.id.local_video).visibility = View.GONE
        }

        EventDispatcher.addListener(callEventListener)

        if (callId.isNotBlank()) {
            startPolling()
        }

        // Rings in both directions; startRingTone picks the stream by direction and audio mode.
        startRingTone()
        // An incoming call stops here and waits for the user, while an outgoing one shows only
        // hang-up and asks for permissions right away.
        if (isOutgoingCall()) {
            findViewById<MaterialButton>(R.id.callAcceptBtn).visibility = View.GONE
            findViewById<MaterialButton>(R.id.callRejectBtn).visibility = View.GONE
            findViewById<MaterialButton>(R.id.callHangupBtn).visibility = View.VISIBLE
            findViewById<TextView>(R.id.callStatusText).text = "正在呼叫…"
            requestPermissionsAndStart()
        }

    }

    override fun onDestroy() {
        // Removing the listener before teardown stops new signals from arriving during release;
        // onSignalingMessage also checks isReleased.
        EventDispatcher.removeListener(callEventListener)
        releaseResources()
        super.onDestroy()
    }

    @JvmName("callTypeOf")
    fun getCallType(): String = callType
    fun isOutgoingCall(): Boolean = isOutgoing

    /**
     * The order is release check, duplicate check, parse, then call id match. The key is recorded
     * before parsing, so a malformed payload is remembered too and an identical retry is ignored.
     */
    fun onSignalingMessage(type: String, payload: String) {
        if (isReleased) return
        val key = "$type:$payload"
        if (processedMessages.contains(key)) return
        processedMessages += key

        // A payload that is not a JSON object yields null and the message is dropped silently.
        val data = runCatching {
            ApiClient.instance.json().fromJson(payload, Map::class.java) as Map<*, *>
        }.getOrNull() ?: return
        val eventCallId = data["callId"] as? String ?: return
        if (eventCallId != callId) return

        when (type) {
            "call_answer" -> {
                // Only the caller applies an answer, and only once per call.
                if (isOutgoingCall() && !isRemoteDescriptionSet && !isAnswerApplied) {
                    // The ring stops before the fields are checked, so an answer missing answer or
                    // calleeKey still silences the tone.
                    stopRingTone()
                    val answer = data["answer"] as? String ?: return
                    val calleeKey = data["calleeKey"] as? String ?: return

                    try {
                        // Passes this side's key pair, the callee's key, the call id and both SDP
                        // strings; the offer is empty if no local description exists. Any
                        // exception reports key_exchange_failed and leaves isAnswerApplied false.
                        val offer = peerConnection?.localDescription?.description ?: ""
                        AppState.completeKeyExchange(keyPair.value, calleeKey, callId, offer, answer)
                    } catch (e: Exception) {
                        reportFailure("key_exchange_failed")
                        return
                    }

                    isAnswerApplied = true
                    peerConnection?.setRemoteDescription(
                        CallSdpObserver(IncomingCallAction(this, 2), this, 24, false),
                        SessionDescription(SessionDescription.Type.ANSWER, answer)
                    )
                }
            }

            "call_candidate" -> {
                val candidateMap = data["candidate"] as? Map<*, *> ?: return
                // A missing sdpMLineIndex becomes 0, and a missing candidate string drops the
                // message; JSON numbers are read as Number and truncated with toInt.
                val candidate = IceCandidate(
                    candidateMap["sdpMid"] as? String,
                    (candidateMap["sdpMLineIndex"] as? Number)?.toInt() ?: 0,
                    candidateMap["candidate"] as? String ?: return
                )
                // Candidates are added directly only after the remote description is applied;
                // otherwise they wait in pendingCandidates.
                if (peerConnection != null && isRemoteDescriptionSet) {
                    peerConnection?.addIceCandidate(candidate)
                } else {
                    pendingCandidates += candidate
                }
            }

            "call_ended" -> {
                // Only no_answer shows a toast; every call_ended message then reports the end and
                // closes the screen.
                if (data["reason"] == "no_answer") {
                    Toast.makeText(this, "无人接听", Toast.LENGTH_SHORT).show()
                }
                reportCallEnded()
                endCall()
            }

            "call_answered_elsewhere" -> {
                // Only an incoming screen that is not yet connected closes here, and it does not
                // call reportCallEnded.
                if (!isOutgoingCall() && !isConnected) {
                    Toast.makeText(this, "已在其他设备接听", Toast.LENGTH_SHORT).show()
                    showStatus("已在其他设备接听")
                    endCall()
                }
            }
        }
    }

    /**
     * Runs CallEndSyncJob in the application's appScope rather than lifecycleScope, so it can
     * outlive this activity, which usually finishes right after. If the application is not ImApp,
     * nothing is launched.
     */
    fun reportCallEnded() {
        (application as? ImApp)?.let { app ->
            app.appScope.launch(block = CallEndSyncJob(this))
        }
    }

    /**
     * Does nothing after release; runs in lifecycleScope, so it is cancelled if the activity is
     * destroyed first.
     */
    fun reportFailure(reason: String) {
        if (isReleased) return
        lifecycleScope.launch { CallFailureCoroutine(this@IncomingCallActivity, reason).execute() }
    }

    // Hands queued remote candidates to the peer connection once it exists.
    fun flushPendingCandidates() {
        // With no peer connection yet, the queue is kept for a later flush.
        val connection = peerConnection ?: return
        // Copies and clears first, so candidates queued while adding go into the list for the next
        // flush instead of changing this loop.
        val candidates = pendingCandidates.toList()
        pendingCandidates.clear()
        for (candidate in candidates) {
            connection.addIceCandidate(candidate)
        }
    }

    fun startConnecting() {
        if (audioStarted || isReleased) return
        audioStarted = true
        findViewById<MaterialButton>(R.id.callAcceptBtn).visibility = View.GONE
        findViewById<MaterialButton>(R.id.callRejectBtn).visibility = View.GONE
        findViewById<MaterialButton>(R.id.callHangupBtn).visibility = View.VISIBLE
        findViewById<TextView>(R.id.callStatusText).text = "正在交换密钥…"

        // Read before the mode change so releaseResources can put them back.
        savedAudioMode = audioManager.mode
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn

        // 使用通话音频路由，保证扬声器和听筒都可走通话音频模式。
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.isMicrophoneMute = false
        // Video starts on the speaker and voice on the earpiece.
        setSpeakerOn(getCallType() == "video")
        ensureAudibleVolume()
        // From API 26 the focus request object is kept for abandoning later; older versions use
        // the stream-based call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                .build()
            audioFocusRequest = request
            audioManager.requestAudioFocus(request)
        } else {
            @Suppress("DEPRECATION")
            audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN)
        }
        // Rings again for the caller; startRingTone first stops the earlier tone.
        if (isOutgoingCall()) startRingTone()

        // The connector receives the coroutine scope it runs in and ends with it when the activity
        // is destroyed.
        lifecycleScope.launch { CallConnector(this@IncomingCallActivity).connect(this) }
    }

    /**
     * Does nothing for voice calls. With isSwapped false, the remote video fills the frame and the
     * local one is a 120×180 dp inset at the top end with 18 dp margins; at density 2.0 that is
     * 240×360 px with 36 px margins.
     */
    fun layoutVideoViews() {
        if (getCallType() != "video") return
        val localView = findViewById<org.webrtc.SurfaceViewRenderer>(R.id.local_video)
        val remoteView = findViewById<org.webrtc.SurfaceViewRenderer>(R.id.remote_video)
        val fullView = if (isSwapped) localView else remoteView
        val pipView = if (isSwapped) remoteView else localView

        fullView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )

        val params = FrameLayout.LayoutParams(
            dpToPx(120),
            dpToPx(180),
            Gravity.TOP or Gravity.END
        ).apply { setMargins(dpToPx(18), dpToPx(18), dpToPx(18), dpToPx(18)) }
        pipView.layoutParams = params

        // Marks the inset surface as a media overlay so it draws above the full-screen surface,
        // then brings the controls above both renderers.
        fullView.setZOrderMediaOverlay(false)
        pipView.setZOrderMediaOverlay(true)
        pipView.bringToFront()
        findViewById<View>(R.id.callSwapBtn).bringToFront()
        findViewById<View>(R.id.callSwitchCameraBtn).bringToFront()
        findViewById<View>(R.id.callTopBar).bringToFront()
        findViewById<View>(R.id.callBottomBar).bringToFront()
    }

    /**
     * Truncates, so 18 dp at density 2.625 gives 47.25, which becomes 47 px.
     */
    fun dpToPx(dp: Int): Int = 
        (dp * resources.displayMetrics.density).toInt()

    /**
     * Stops capture before disposing the capturer, disables tracks and closes the peer connection
     * before disposing it, and disposes the sources last. Each step has its own try, so one
     * failure does not skip the rest.
     */
    fun releaseResources() {
        if (isReleased) return
        isReleased = true
        pollJob?.cancel(null)
        pollJob = null
        mainHandler.removeCallbacks(timeoutRunnable)
        connectedAt = 0L
        stopRingTone()


        try { videoCapturer?.stopCapture() } catch (_: Exception) {}
        try { videoCapturer?.dispose() } catch (_: Exception) {}
        try { surfaceTextureHelper?.dispose() } catch (_: Exception) {}
        try { audioTrack?.setEnabled(false) } catch (_: Exception) {}
        try { peerConnection?.senders?.forEach { it.track()?.setEnabled(false) } } catch (_: Exception) {}
        try { peerConnection?.receivers?.forEach { it.track()?.setEnabled(false) } } catch (_: Exception) {}
        try { peerConnection?.close() } catch (_: Exception) {}
        try { peerConnection?.dispose() } catch (_: Exception) {}
        try { audioTrack?.dispose() } catch (_: Exception) {}
        try { videoSource?.dispose() } catch (_: Exception) {}
        try { audioSource?.dispose() } catch (_: Exception) {}

        if (getCallType() == "video") {
            try { findViewById<org.webrtc.SurfaceViewRenderer>(R.id.local_video).release() } catch (_: Exception) {}
            try { findViewById<org.webrtc.SurfaceViewRenderer>(R.id.remote_video).release() } catch (_: Exception) {}
        }

        videoCapturer = null
        surfaceTextureHelper = null
        peerConnection = null
        videoSource = null
        audioSource = null
        audioTrack = null

        // audioManager may not be assigned if onCreate failed early.
        if (::audioManager.isInitialized) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From API 31 this undoes any device chosen by setCommunicationDevice.
                audioManager.clearCommunicationDevice()
            }
            audioManager.isSpeakerphoneOn = savedSpeakerphoneOn
            audioManager.mode = savedAudioMode
            val request = audioFocusRequest
            // With no saved request, as when connecting never ran, the older
            // abandonAudioFocus(null) call is used even on newer versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && request != null) {
                audioManager.abandonAudioFocusRequest(request)
            } else {
                @Suppress("DEPRECATION")
                audioManager.abandonAudioFocus(null)
            }
            audioFocusRequest = null
        }
    }

    /**
     * Release runs at most once because of isReleased, and finish is skipped if the activity is
     * already finishing.
     */
    fun endCall() {
        releaseResources()
        if (!isFinishing) finish()
    }

    /**
     * From API 31, picks the first available communication device of the wanted type. It falls
     * back to the speakerphone flag when no device matches, when setting fails, or on older
     * versions.
     */
    fun setSpeakerOn(on: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val targetType = if (on) {
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            } else {
                AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
            }
            val requested = audioManager.availableCommunicationDevices.firstOrNull { it.type == targetType }
            if (requested != null && audioManager.setCommunicationDevice(requested)) return
        }
        @Suppress("DEPRECATION")
        audioManager.isSpeakerphoneOn = on
    }

    /**
     * Raises the voice-call volume only when it is below a third of the maximum. With max 15,
     * current 4 gives 12 < 15 and the volume becomes 10, while current 5 gives 15 and it is left
     * alone. With max 1 and current 0, 2/3 rounds to 0 and is lifted to 1.
     */
    fun ensureAudibleVolume() {
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
        val current = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
        if (max <= 0 || current * 3 >= max) return
        audioManager.setStreamVolume(
            AudioManager.STREAM_VOICE_CALL,
            (max * 2 / 3).coerceAtLeast(1),
            0,
        )
    }

    /**
     * Stops ringing for incoming calls and asks only for missing permissions, the camera only for
     * video; if none are missing it connects at once.
     */
    fun requestPermissionsAndStart() {
        if (!isOutgoingCall()) stopRingTone()
        val needed = mutableListOf<String>()
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            needed += Manifest.permission.RECORD_AUDIO
        }
        if (getCallType() == "video" && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            needed += Manifest.permission.CAMERA
        }
        if (needed.isNotEmpty()) permissionLauncher.launch(needed.toTypedArray())
        else startConnecting()
    }

    /**
     * Does nothing while an earlier poll job is active or when there is no call id.
     */
    fun startPolling() {
        if (pollJob?.isActive == true || callId.isBlank()) return
        pollJob = lifecycleScope.launch { pollCallSignals() }
    }

    /**
     * Uses the voice-call stream once in communication mode or for outgoing calls, and the ring
     * stream otherwise. Volume 80 is on ToneGenerator's 0–100 scale. If creating the generator
     * throws, toneGenerator stays null, and stopToneRunnable is then run at once on this thread.
     */
    fun startRingTone() {
        stopRingTone()
        val inCommunication = ::audioManager.isInitialized && audioManager.mode == AudioManager.MODE_IN_COMMUNICATION
        val stream = if (inCommunication || isOutgoingCall()) {
            AudioManager.STREAM_VOICE_CALL
        } else {
            AudioManager.STREAM_RING
        }
        toneGenerator = runCatching { ToneGenerator(stream, 80) }.getOrNull()
        stopToneRunnable.run()
    }

    /**
     * Can be called repeatedly; with no generator, the tone calls do nothing, and errors from
     * stopping or releasing are swallowed.
     */
    fun stopRingTone() {
        mainHandler.removeCallbacks(stopToneRunnable)
        runCatching { toneGenerator?.stopTone() }
        runCatching { toneGenerator?.release() }
        toneGenerator = null
    }

    fun showStatus(message: String) {
        // The status line under the caller's name; an empty message means the call is under way.
        runOnUiThread { findViewById<TextView>(R.id.callStatusText).text = message.ifEmpty { "通话中" } }
    }

}
