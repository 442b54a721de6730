/*
 * Reports a failed call on the IO dispatcher when a call id exists, then reports the call ended
 * and ends it locally.
 */
package app.ui

import com.cysara.changliao.IncomingCallActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CallFailureCoroutine(
    val activity: IncomingCallActivity,
    val reason: String,
) {
    suspend fun execute() {
        if (activity.callId.isNotBlank()) {
            withContext(Dispatchers.IO) {
                CallStatusReporter(activity, reason).execute()
            }
        }
        activity.reportCallEnded()
        activity.endCall()
    }
}
