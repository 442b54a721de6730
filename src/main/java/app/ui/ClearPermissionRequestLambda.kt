/*
 * Clears the host activity's pending permission request once the WebView cancels that same
 * request.
 */
package app.ui

import android.webkit.PermissionRequest

class ClearPermissionRequestLambda(
    private val request: PermissionRequest,
    private val window: MeetingWindow,
) {
    suspend fun run() {
        window.hostRef.get()?.let { activity ->
            if (activity.pendingPermissionRequest === request) {
                activity.pendingPermissionRequest = null
            }
        }
    }
}
