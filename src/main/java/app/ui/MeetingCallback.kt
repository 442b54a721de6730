/*
 * Handles results from the meeting screen's activity-result launchers, and action selects which
 * one. Action 0 is a file pick requested by the meeting web page, answered through
 * window.meetingReply with the pending request id. Action 1 is runtime media permissions asked for
 * a stored WebView PermissionRequest, which is then granted or denied. Any other action rechecks
 * the overlay permission and either minimizes to a floating window or shows a toast.
 */
package app.ui

import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.webkit.PermissionRequest
import android.widget.Toast
import androidx.activity.result.ActivityResultCallback
import androidx.core.content.ContextCompat
import com.cysara.changliao.MeetingActivity
import java.util.ArrayList
import kotlinx.coroutines.launch

class MeetingCallback(val activity: MeetingActivity, val action: Int) : ActivityResultCallback<Any?> {
    override fun onActivityResult(result: Any?) {
        when (action) {
            0 -> {
                // A null uri is answered at once with nulls. Otherwise MeetingReplySender builds
                // the reply in a coroutine on the session's scope.
                val uri = result as Uri?
                val bridge = activity.session
                if (bridge != null) {
                    val requestId = bridge.pendingPickId
                    if (requestId != null) {
                        // The pending id is cleared before replying, so a later result cannot
                        // answer the same request twice.
                        bridge.pendingPickId = null
                        if (uri == null) {
                            bridge.webView.evaluateJavascript("window.meetingReply(" + requestId + ",null,null)", null)
                        } else {
                            val replyTask = MeetingReplySender(bridge, requestId, uri)
                            bridge.scope.launch(block = replyTask)
                        }
                    }
                }
            }

            1 -> {
                val request: PermissionRequest? = activity.pendingPermissionRequest
                if (request != null) {
                    val resources = request.resources
                    val granted: ArrayList<String> = arrayListOf()

                    // Only resources whose matching Android permission is held are granted to the page
                    for (resource in resources) {
                        val perm = when (resource) {
                            "android.webkit.resource.AUDIO_CAPTURE" -> "android.permission.RECORD_AUDIO"
                            "android.webkit.resource.VIDEO_CAPTURE" -> "android.permission.CAMERA"
                            else -> continue
                        }
                        if (ContextCompat.checkSelfPermission(activity, perm) == PackageManager.PERMISSION_GRANTED) {
                            granted.add(resource)
                        }
                    }

                    // The request is granted only when every requested resource maps to a held
                    // permission. For example, AUDIO_CAPTURE with RECORD_AUDIO held but
                    // VIDEO_CAPTURE without CAMERA gives 1 of 2, so the whole request is denied.
                    // Any unmapped resource also forces a denial.
                    if (request.resources.size == granted.size) {
                        activity.session?.onMediaPermissionGranted()
                        request.grant(granted.toTypedArray())
                    } else {
                        request.deny()
                    }
                }

                // Cleared even when no request was pending, so a stored request is answered at
                // most once.
                activity.pendingPermissionRequest = null
            }

            else -> {
                if (Settings.canDrawOverlays(activity)) {
                    activity.minimizeToFloatingWindow()
                } else {
                    Toast.makeText(activity, "未开启悬浮窗权限，会议保持在当前页面", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
