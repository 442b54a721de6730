/*
 * Drives the long-press menu for a chat message. Types 0 and 1 pass the stored URL straight to the
 * holder's menu. Otherwise an image or GIF opens that menu with its absolute media URL. Any other
 * message gets a popup of copy, quote, forward, optional recall and delete actions, each a
 * MessageMenuAction tagged 0 to 4. The popup is placed by measuring it against the bubble's screen
 * position. Every path returns true, so the press is always consumed.
 */
package app.chat.ui

import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import app.model.MessageItem
import app.ui.ActionClickListener
import com.cysara.changliao.R

/**
 * payload holds a ChatAdapter for type 2 and a URL string otherwise, and onLongClick casts it back
 * according to type.
 */
class MessageLongClickListener private constructor(
    private val type: Int,
    private val holder: MessageViewHolder,
    private val message: MessageItem,
    private val payload: Any
) : View.OnLongClickListener {
    constructor(message: MessageItem, adapter: ChatAdapter, holder: MessageViewHolder) :
        this(2, holder, message, adapter)

    constructor(holder: MessageViewHolder, message: MessageItem, url: String, type: Int) :
        this(type, holder, message, url)

    override fun onLongClick(v: View): Boolean {
        when (type) {
            0, 1 -> holder.showMessageMenu(payload as String, message)

            else -> {
                val isMedia = message.msgtype == "m.image" ||
                    message.msgtype == "m.gif"
                if (!isMedia) {
                    val adapter = payload as ChatAdapter
                    // The popup is offered when the adapter sets refreshOnBind or when the message
                    // is settled, meaning it has no local state and its event id lacks the local-
                    // prefix; otherwise the press is consumed with no menu.
                    if (adapter.refreshOnBind ||
                        (message.localState == null && !message.eventId.startsWith("local-"))) {
                        val anchor = holder.bubbleView
                        val onCopy = MessageMenuAction(holder, message, 0)
                        val onQuote = MessageMenuAction(holder, message, 1)
                        val onForward = MessageMenuAction(holder, message, 2)
                        // The recall action is built only when the holder allows it, and only then
                        // is the recall row made visible and wired.
                        val onRecall = if (holder.canRecall(message)) MessageMenuAction(holder, message, 3) else null
                        val onDelete = MessageMenuAction(holder, message, 4)
                        val context = anchor.context
                        val popupView = LayoutInflater.from(context).inflate(R.layout.popup_message_actions, null, false)
                        // The window is focusable, touchable outside and has a transparent
                        // background, so a tap elsewhere closes it.
                        val window = PopupWindow(
                            popupView,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            true
                        )
                        window.isOutsideTouchable = true
                        window.elevation = context.resources.displayMetrics.density * 12f
                        window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
                        popupView.findViewById<View>(R.id.action_copy).setOnClickListener(ActionClickListener(20, onCopy, window))
                        popupView.findViewById<View>(R.id.action_quote).setOnClickListener(ActionClickListener(21, onQuote, window))
                        popupView.findViewById<View>(R.id.action_forward).setOnClickListener(ActionClickListener(22, onForward, window))
                        popupView.findViewById<View>(R.id.action_multiselect)
                        val recallView = popupView.findViewById<View>(R.id.action_recall)
                        if (onRecall != null) {
                            recallView.visibility = View.VISIBLE
                            recallView.setOnClickListener(ActionClickListener(23, onRecall, window))
                        }
                        popupView.findViewById<View>(R.id.action_delete).setOnClickListener(ActionClickListener(24, onDelete, window))
                        // Measuring with UNSPECIFIED gives the popup's natural size before it is
                        // shown, and the placement below needs that size.
                        popupView.measure(
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                        )
                        val popupWidth = popupView.measuredWidth
                        val popupHeight = popupView.measuredHeight
                        // Example at density 3: margin 24, screen 1080, anchor at x 100 and 600
                        // wide, popup 400 wide gives x = 100 + 100 = 200, which lies within
                        // 24..656. The upper bound is raised to at least margin so that coerceIn
                        // never gets a max below its min.
                        val margin = (8 * context.resources.displayMetrics.density).toInt()
                        val location = IntArray(2)
                        anchor.getLocationOnScreen(location)
                        val screenWidth = context.resources.displayMetrics.widthPixels
                        // Center horizontally over the anchor, kept inside the screen margins
                        val x = ((anchor.width - popupWidth) / 2 + location[0])
                            .coerceIn(margin, (screenWidth - popupWidth - margin).coerceAtLeast(margin))
                        // Show above the anchor, or below it when there is no room above
                        val above = location[1] - popupHeight - margin
                        // Example: anchor top 150, popup 200 high and margin 24 give above = -74,
                        // which is below margin, so y becomes anchor height + 174.
                        window.showAtLocation(
                            anchor,
                            Gravity.NO_GRAVITY,
                            x,
                            if (above < margin) anchor.height + location[1] + margin else above
                        )
                    }
                    return true
                }
                // A blank media URL shows nothing but still consumes the press.
                val url = message.mediaUrl
                if (!url.isNullOrBlank()) {
                    holder.showMessageMenu(MessageViewHolder.toAbsoluteUrl(url), message)
                }
            }
        }
        return true
    }
}
