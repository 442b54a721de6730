/*
 * Screens a WebView media-capture request: a wrong origin, any resource other than audio or video
 * capture, or a missing or finishing MeetingActivity each cause a denial. Otherwise the request is
 * parked as the activity's one pending request, and the matching Android permissions go to its
 * permissionLauncher.
 */
package app.ui

import android.Manifest
import android.webkit.PermissionRequest
import com.cysara.changliao.MeetingActivity

class MeetingPermissionGrant(
    private val request: PermissionRequest,
    private val window: MeetingWindow
) {

    // Only audio/video capture requests coming from the embedded meeting page are forwarded to the activity.
    fun grant() {
        val expectedOrigin = "https://meeting.local"
        val requestedOrigin = request.origin.toString().trimEnd('/')
        val requestedResources = request.resources.toList()
        // An empty resource list passes, since all() on an empty list is true.
        val allowed = requestedOrigin == expectedOrigin &&
            requestedResources.all {
                it == PermissionRequest.RESOURCE_AUDIO_CAPTURE || it == PermissionRequest.RESOURCE_VIDEO_CAPTURE
            }
        if (!allowed) {
            request.deny()
            return
        }
        val activity = window.hostRef.get() as MeetingActivity?
        if (activity == null || activity.isFinishing) {
            request.deny()
            return
        }
        // An older unanswered request is denied before it is replaced, so it is never left open.
        activity.pendingPermissionRequest?.deny()
        activity.pendingPermissionRequest = request
        val permissions = requestedResources.mapNotNull { resource ->
            when (resource) {
                PermissionRequest.RESOURCE_AUDIO_CAPTURE -> Manifest.permission.RECORD_AUDIO
                PermissionRequest.RESOURCE_VIDEO_CAPTURE -> Manifest.permission.CAMERA
                else -> null
            }
        }.toTypedArray()
        activity.permissionLauncher.launch(permissions)
    }
}
