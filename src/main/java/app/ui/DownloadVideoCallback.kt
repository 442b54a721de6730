/*
 * Finishes a video download: it removes the task from the activity's pending downloads, resets the
 * status label if the label still belongs to this task, and then either opens the player on the
 * local file or shows a failure toast.
 */
package app.ui

import android.net.Uri
import android.util.TypedValue
import android.widget.TextView
import android.widget.Toast
import com.cysara.changliao.RoomMediaActivity
import java.io.File

class DownloadVideoCallback(
    private val activity: RoomMediaActivity,
    private val taskTag: String,
    private val statusView: TextView?,
    private val textSize: Float?,
    private val fileName: String?,
) : (File?) -> Unit {

    override fun invoke(file: File?) {
        activity.pendingDownloads.remove(taskTag)
        // The tag check leaves the label alone if it now belongs to another video. A null file
        // restores the download arrow; a file sets the play mark.
        if (statusView != null && statusView.tag == taskTag) {
            statusView.tag = null
            statusView.text = if (file == null) "↓" else "▶"
            if (textSize != null) {
                // The size is applied in pixels, so the caller must pass a pixel value.
                statusView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            }
        }
        if (file != null) {
            // The downloaded copy plays; the remote address stays the video's identity.
            activity.startActivity(
                android.content.Intent(activity, com.cysara.changliao.VideoPlayerActivity::class.java)
                    .putExtra(com.cysara.changliao.VideoPlayerActivity.EXTRA_SOURCE_URL, Uri.fromFile(file).toString())
                    .putExtra(com.cysara.changliao.VideoPlayerActivity.EXTRA_REMOTE_URL, taskTag)
                    .putExtra(com.cysara.changliao.VideoPlayerActivity.EXTRA_ROUND_VIDEO, false),
            )
        } else {
            Toast.makeText(activity, "视频下载失败，请重试", Toast.LENGTH_SHORT).show()
        }
    }
}
