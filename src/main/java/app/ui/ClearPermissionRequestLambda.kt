package app.ui

import android.webkit.PermissionRequest

class ClearPermissionRequestLambda(
    private val request: PermissionRequest,
    private val webClient: MeetingWindow,
) {
    suspend fun run() {
        webClient.hostRef.get()?.let { activity ->
            if (activity.pendingPermissionRequest === request) {
                activity.pendingPermissionRequest = null
            }
        }
    }
}
