/*
 * Runs one asynchronous call from the meeting page's JS bridge. pickMedia is checked and handed to
 * the host activity's file picker. Every other action is computed inside runCatching and answered
 * through window.meetingReply with the callbackId, a JSON value and a JSON-encoded error. State is
 * shared through MeetingWindow: pendingPickId marks an open picker request, meeting actions update
 * pageUri, title and audioRoutingPending, and released stops the reply once the window is gone.
 */
package app.ui

import android.content.pm.ActivityInfo
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.google.gson.JsonObject
import com.cysara.changliao.MeetingActivity
import java.net.URI
import kotlinx.coroutines.CoroutineScope

// 会议窗口 JS 桥的异步调用：按 action 分派，结果经 window.meetingReply 回写网页。
// pickMedia 只负责打开文件选择器，不在这里回写结果。
class MeetingCallHandler(
    private val action: String,
    private val payload: String,
    private val callbackId: String,
    private val window: MeetingWindow,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val gson = window.gson
        val repository = window.repository
        if (action == "pickMedia") {
            val activity: MeetingActivity? = window.hostRef.get()
            // 仅在宿主存在、没有挂起的选择请求且 kind 为 cover/music 时打开选择器。
            val kind = runCatching {
                // If the payload fails to parse or has no kind, kind becomes null. The check below
                // then replies with an error instead of throwing.
                gson.fromJson(payload, JsonObject::class.java).get("kind").asString
            }.getOrNull()
            // && binds tighter than ||, so this rejects a missing host, an already pending pick,
            // or any kind other than cover or music.
            if (activity == null || window.pendingPickId != null || kind != "cover" && kind != "music") {
                window.webView.evaluateJavascript("window.meetingReply($callbackId,null,${gson.toJson("无法打开文件选择器")})", null)
                return
            }
            // Storing callbackId before launching lets the picker result be matched to this call
            // later. While it is set, any further pickMedia call is rejected above.
            window.pendingPickId = callbackId
            activity.pickLauncher.launch(if (kind == "cover") "image/*" else "audio/*")
            return
        }
        // Any exception in this block becomes the reply's error and leaves the value null. This
        // covers a failed repository Result via getOrThrow, a missing field (get returns null, so
        // asString throws) and a bad cast.
        val result = runCatching {
            val json = gson.fromJson(payload, JsonObject::class.java)
            when (action) {
                "members" -> {
                    // 拉取当前房间成员（最多 500 个）。
                    val page = repository.fetchRoomMembers(window.roomId, 0, 500, null).getOrThrow()
                    // Each member is reduced to userId, displayName and username before
                    // serialising.
                    val list = page.members.map {
                        mapOf("userId" to it.userId, "displayName" to it.displayName, "username" to it.username)
                    }
                    gson.toJsonTree(list)
                }
                "groups" -> {
                    // 群聊房间（非单聊）。
                    gson.toJsonTree(repository.loadRooms().getOrThrow().filter { !it.direct }
                        .map { mapOf("roomId" to it.roomId, "title" to (it.title ?: it.name ?: "群聊")) })
                }
                "people" -> {
                    // 单聊房间。
                    gson.toJsonTree(repository.loadRooms().getOrThrow().filter { it.direct }
                        .map { mapOf("roomId" to it.roomId, "title" to (it.title ?: it.name ?: "联系人")) })
                }
                "ice" -> gson.toJsonTree(repository.fetchIceConfig().getOrThrow().iceServers)
                "send" -> {
                    // 把文本作为普通聊天消息发到指定房间。
                    val roomId = json.get("roomId").asString
                    val body = json.get("body").asString
                    repository.sendTextMessage(roomId, body).getOrThrow()
                    gson.toJsonTree(true)
                }
                "orientation" -> {
                    val activity = window.hostRef.get()
                    if (activity != null) {
                        // A missing mode, or any value other than landscape, restores unspecified
                        // orientation and shows the bars. Without a host nothing changes, but the
                        // reply is still true.
                        val mode = json.get("mode")?.asString
                        val landscape = mode == "landscape"
                        activity.requestedOrientation = if (landscape) {
                            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                        } else {
                            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                        }
                        // 横屏时隐藏系统栏，否则重新显示。
                        val controller = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
                        if (landscape) {
                            controller.hide(WindowInsetsCompat.Type.systemBars())
                        } else {
                            controller.show(WindowInsetsCompat.Type.systemBars())
                        }
                    }
                    gson.toJsonTree(true)
                }
                "meeting" -> {
                    // The page's payload is forwarded unchanged. A response that is not a JSON
                    // object fails the cast and is reported as an error.
                    val response = repository.meetingAction(window.roomId, json).getOrThrow() as JsonObject
                    // media：把页面源同步为媒体服务器对应的 http(s) 源。
                    if (json.get("action")?.asString == "media") {
                        val mediaUri = URI(response.get("url").asString)
                        // Only ws/wss URLs with a host pass. For example, wss with port 8443
                        // becomes https with the same host and port 8443, and the path and query
                        // are dropped. On failure, require throws and pageUri stays unchanged.
                        require(mediaUri.scheme in setOf("wss", "ws") && !mediaUri.host.isNullOrEmpty())
                        window.pageUri = URI(if (mediaUri.scheme == "wss") "https" else "http", null, mediaUri.host, mediaUri.port, null, null, null)
                    }
                    // A missing approvalRequired, or a false one, counts as entering the meeting
                    // directly.
                    if (json.get("action")?.asString == "join" && (response.get("approvalRequired") == null || response.get("approvalRequired")?.asBoolean != true)) {
                        // 无需审批即已入会：记录会议标题并启动后台服务。
                        window.audioRoutingPending = true
                        // If the response has no meeting object, the cast throws and the call
                        // reports an error.
                        val titleElement = (response.get("meeting") as JsonObject).get("title")
                        window.title = titleElement?.asString?.takeIf { it.isNotBlank() } ?: "畅聊会议"
                        window.startBackgroundService()
                    }
                    val nextAction = json.get("action")?.asString
                    if (nextAction == "leave" || nextAction == "end") {
                        // 离会或结束会议：恢复音频状态。
                        window.audioRoutingPending = false
                        window.restoreAudio()
                    }
                    response
                }
                else -> throw IllegalStateException("不支持的会议操作")
            }
        }
        // The repository calls above suspend, so the window may be released meanwhile. In that
        // case no reply is written to its WebView.
        if (window.released) return
        // value is the element's JSON text inlined as a JS literal, and error is a quoted JS
        // string. A failure with a null message therefore reaches the page as value null and error
        // null.
        val value = result.getOrNull()?.toString() ?: "null"
        val error = result.exceptionOrNull()?.message?.let { gson.toJson(it) } ?: "null"
        window.webView.evaluateJavascript("window.meetingReply($callbackId,$value,$error)", null)
    }

}
