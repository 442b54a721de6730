package app.ui

import androidx.lifecycle.lifecycleScope
import app.media.AppState
import app.store.CallSdpObserver
import com.cysara.changliao.IncomingCallActivity
import kotlinx.coroutines.launch
import org.webrtc.MediaConstraints

class IncomingCallAction(
    val activity: IncomingCallActivity,
    val actionIndex: Int,
) : Function0<Any?> {
    /**
     * Runs the call step selected by [actionIndex].
     */
    override fun invoke(): Any {
        return when (this.actionIndex) {
            0 -> {
                activity.intent.getBooleanExtra("outgoing", false)
            }
            1 -> {
                activity.intent.getStringExtra("call_type") ?: "audio"
            }
            2 -> {
                activity.isAnswerApplied = false
                activity.isRemoteDescriptionSet = true
                activity.flushPendingCandidates()
                activity.showStatus("")
                Unit
            }
            3 -> {
                activity.isRemoteDescriptionSet = true
                activity.flushPendingCandidates()

                activity.peerConnection!!.createAnswer(
                    CallSdpObserver(
                        SdpCallback(activity, 1),
                        activity,
                        23,
                        false,
                    ), MediaConstraints()
                )
                Unit
            }
            4 -> {
                if (!activity.isRinging && !activity.isReleased) {
                    val sdp = activity.peerConnection?.localDescription?.description
                    if (sdp != null) {
                        activity.isRinging = true
                        activity.lifecycleScope.launch(block = CallStartJob(activity, sdp))
                    }
                }
                Unit
            }
            else -> {
                if (!activity.isConnected && !activity.isReleased) {
                    val sdp = activity.peerConnection?.localDescription?.description ?: run {
                        return Unit
                    }
                    activity.isConnected = true
                    try {
                        AppState.answerKeyExchange(
                            activity.keyPair.value,
                            activity.intent.getStringExtra("caller_key") ?: "",
                            activity.callId,
                            activity.intent.getStringExtra("offer") ?: "",
                            sdp,
                        )
                        activity.showStatus("")
                    }
                    catch (e: Exception) {
                        activity.runOnUiThread(CameraSwitchTask(activity, 0))
                        return Unit
                    }
                    activity.lifecycleScope.launch(block = SecureConnectJob(activity, sdp))
                }
                Unit
            }
        }
    }
}
