/*
 * Rejects the activity's call ID through its repository with the reason.
 */
package app.ui

import com.cysara.changliao.IncomingCallActivity

suspend fun rejectIncomingCall(activity: IncomingCallActivity, reason: String) =
    activity.repository.rejectCall(activity.callId, reason)
