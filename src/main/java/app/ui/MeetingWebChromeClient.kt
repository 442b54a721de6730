/*
 * Connects meeting WebView callbacks to the host window. JS confirm prompts become a native dialog
 * whose buttons and cancel answer the JsResult through listener objects. Permission requests and
 * their cancellations run as coroutines in host.scope.
 */
package app.ui

import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.launch

/**
 * 视频会议 WebChromeClient：
 *  - 拦截 JS confirm 改用原生对话框
 *  - 在宿主的协程作用域中处理 WebView 的权限请求及其取消
 *
 * @param host 宿主窗口，用来拿会议 Activity + 协程 scope。
 */
class MeetingWebChromeClient(private val host: MeetingWindow) : WebChromeClient() {

    /**
     * 拦截 JS confirm 弹框，用应用内 AlertDialog 显示；
     * 宿主 Activity 不存在或正在结束时直接 cancel。
     */
    override fun onJsConfirm(webView: WebView, url: String, message: String, result: JsResult): Boolean {
        val activity = host.hostRef.get()
        // Returning true tells the WebView this client answers the result, so the result has to be
        // cancelled here or the page's confirm call would never complete.
        if (activity == null || activity.isFinishing) {
            result.cancel()
            return true
        }
        val positive = JsResultClickListener(result, 0)
        val negative = JsResultClickListener(result, 1)
        val onCancel = CancelListener(1, result)
        AlertDialog.Builder(activity).apply {
            setTitle("\u786e\u8ba4\u64cd\u4f5c")
            setMessage(message)
            setPositiveButton("\u786e\u8ba4", positive)
            setNegativeButton("\u53d6\u6d88", negative)
            // Back or an outside touch goes through CancelListener, so the JsResult is still
            // answered when no button is pressed.
            setOnCancelListener(onCancel)
        }.show()
        return true
    }

    /**
     * WebView 的权限请求交给宿主协程作用域处理。
     */
    override fun onPermissionRequest(request: PermissionRequest) {
        // launch returns at once, and the grant runs later inside host.scope.
        host.scope.launch { MeetingPermissionGrant(request, host).grant() }
    }

    /**
     * WebView 取消了权限请求；清除宿主上挂起的同一请求引用。
     */
    override fun onPermissionRequestCanceled(request: PermissionRequest) {
        host.scope.launch { ClearPermissionRequestLambda(request, host).run() }
    }
}
