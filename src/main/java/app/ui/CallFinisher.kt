/*
 * Rejects the call on the IO dispatcher when its ID is non-blank, then releases resources and ends
 * the call.
 */
package app.ui

import com.cysara.changliao.IncomingCallActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun finishCall(activity: IncomingCallActivity, status: String) {
    if (activity.callId.isNotBlank()) withContext(Dispatchers.IO) {
        rejectIncomingCall(
            activity,
            status,
        )
    }
    activity.releaseResources()
    activity.endCall()
}
