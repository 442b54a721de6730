package app.ui

import com.cysara.changliao.IncomingCallActivity

/**
 * Returns the repository result unchanged, leaving failure handling to callers.
 */
suspend fun rejectIncomingCall(activity: IncomingCallActivity, callRoomId: String) =
    activity.repository.rejectCall(activity.callId, callRoomId)
