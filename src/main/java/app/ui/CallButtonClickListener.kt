/*
 * Handles clicks for the call screen's buttons, with the action code fixed at construction
 * choosing what each click does on IncomingCallActivity. Codes 1 and 2 flip isSwapped in one
 * direction only, and only on video calls. Any code not listed flips it in either direction. Every
 * flip is followed by layoutVideoViews so the views match the flag.
 */
package app.ui

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.cysara.changliao.IncomingCallActivity
import kotlinx.coroutines.launch

class CallButtonClickListener(private val activity: IncomingCallActivity, private val action: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        when (action) {
            // When videoCapturer is null the click does nothing.
            0 -> activity.videoCapturer?.switchCamera(CameraSwitchCallback(activity))
            1 -> {
                if (activity.getCallType() == "video" && !activity.isSwapped) {
                    activity.isSwapped = !activity.isSwapped
                    activity.layoutVideoViews()
                }
            }
            2 -> {
                if (activity.getCallType() == "video" && activity.isSwapped) {
                    activity.isSwapped = !activity.isSwapped
                    activity.layoutVideoViews()
                }
            }
            3 -> activity.requestPermissionsAndStart()
            4 -> activity.reportFailure("rejected")
            5 -> {
                // Once isReleased is set, clicks end nothing further.
                if (!activity.isReleased) {
                    // A connected call is reported as hangup; otherwise outgoing calls
                    // are cancelled and incoming ones rejected.
                    val status = when {
                        activity.connectedAt > 0 -> "hangup"
                        activity.isOutgoingCall() -> "cancelled"
                        else -> "rejected"
                    }
                    // finishCall runs in the activity's lifecycleScope, so it is cancelled along
                    // with that lifecycle.
                    activity.lifecycleScope.launch { finishCall(activity, status) }
                }
            }
            else -> {
                activity.isSwapped = !activity.isSwapped
                activity.layoutVideoViews()
            }
        }
    }
}
