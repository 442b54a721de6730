package app.ui.listeners

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import android.widget.Toast
import app.model.AlbumImage
import app.model.MessageItem
import com.cysara.changliao.ForwardPickerActivity
import com.cysara.changliao.ImagePreviewActivity
import com.cysara.changliao.RedPacketActivity
import com.cysara.changliao.VideoPlayerActivity
import kotlin.jvm.internal.Ref

/**
 * Three click jobs behind one listener. Kind 1 is the "next" button of the forward picker's
 * album dialog: the checked items become the one message to forward (an empty choice keeps the
 * dialog open with a toast). Kind 3 is the payment keypad's delete key: it drops the last entered
 * digit unless a payment is already running. Kind 5 is a tap on a chat message's media: pictures
 * open in the image preview, anything else in the video player.
 */
class PasswordClearListener(
    private val kind: Int,
    private val first: Any,
    private val second: Any,
    private val third: Any,
    private val fourth: Any?,
) : View.OnClickListener {
    @Suppress("UNCHECKED_CAST")
    override fun onClick(view: View) {
        when (kind) {
            1 -> {
                val images = first as List<AlbumImage>
                val activity = second as ForwardPickerActivity
                val checked = fourth as BooleanArray
                val selected = images.filterIndexed { i, _ -> checked[i] }
                if (selected.isEmpty()) {
                    Toast.makeText(activity, "请至少选择一张图片", Toast.LENGTH_SHORT).show()
                } else {
                    // The forwarded copy holds only the checked items, in their original order.
                    activity.messages = listOf(activity.message.copy(images = selected))
                    (third as Dialog).dismiss()
                    activity.loadTargetRooms()
                }
            }
            3 -> {
                val processing = first as Ref.BooleanRef
                val buffer = second as StringBuilder
                if (processing.element || buffer.isEmpty()) return
                buffer.deleteCharAt(buffer.length - 1)
                (third as TextView).text = ""
                RedPacketActivity.showMaskDots(ArrayList(fourth as List<TextView>), buffer)
            }
            else -> {
                val item = first as MessageItem
                val url = third as String
                val context = view.context
                if (item.msgtype == "m.image" || item.msgtype == "m.gif") {
                    context.startActivity(
                        Intent(context, ImagePreviewActivity::class.java)
                            .putStringArrayListExtra("image_urls", arrayListOf(url))
                            .putExtra("image_index", 0)
                            .putExtra("image_url", url),
                    )
                } else {
                    context.startActivity(
                        Intent(context, VideoPlayerActivity::class.java)
                            .putExtra(VideoPlayerActivity.EXTRA_REMOTE_URL, url)
                            .putExtra(VideoPlayerActivity.EXTRA_ROUND_VIDEO, item.roundVideo),
                    )
                }
            }
        }
    }
}
