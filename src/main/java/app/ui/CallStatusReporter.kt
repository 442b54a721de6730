/*
 * Sends the activity's callId to the repository as "rejected" when status is exactly "rejected",
 * and as "connect_failed" for any other status.
 */
package app.ui

import com.cysara.changliao.IncomingCallActivity

class CallStatusReporter(
    private val activity: IncomingCallActivity,
    private val status: String
) {
    suspend fun execute(): Result<Any?> {
        return activity.repository.updateCallStatus(
            callId = activity.callId,
            status = if (status == "rejected") "rejected" else "connect_failed"
        )
    }
}
