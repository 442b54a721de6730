/*
 * Decides what leaving the meeting page does, using the activity obtained from the meeting
 * window's host reference. With audio routing pending it offers a choice dialog; otherwise it
 * clicks the page's leave element through the WebView. When the reference yields null, nothing
 * happens.
 */
package app.ui

import androidx.appcompat.app.AlertDialog
import com.cysara.changliao.MeetingActivity

class MeetingLeaveHandler(private val meeting: MeetingWindow) {
    operator fun invoke() {
        (meeting.hostRef.get() as MeetingActivity?)?.let { activity ->
            if (activity.session?.audioRoutingPending == true) {
                val dialogBuilder = AlertDialog.Builder(activity).setTitle("离开会议页面")
                dialogBuilder.setItems(
                    arrayOf<CharSequence>("最小化会议（保持参会）", "退出 / 结束会议"),
                    MeetingDialogClickListener(activity, 1)
                )
                dialogBuilder.setNegativeButton("取消", null)
                dialogBuilder.show()
            } else {
                activity.session?.webView?.evaluateJavascript("document.getElementById('leave').click()", null)
            }
        }
    }
}
