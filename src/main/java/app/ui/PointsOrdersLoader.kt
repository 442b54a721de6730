/*
 * Loads the points orders through a fresh ChatRepository and rebuilds the activity's content list
 * from them. Success clears the content and shows either an empty state or a count line followed
 * by one card per order. Each card has an id and status header, a divider, the product body, a
 * delivery block and the points total. Failure clears the content and shows an empty state with a
 * button built from TaskFunction(9, activity).
 */
package app.ui

import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import app.chat2.ChatRepository
import app.image.TaskFunction
import app.strings.StringBuilderFactory
import com.cysara.changliao.PointsOrdersActivity

suspend fun loadPointsOrders(activity: PointsOrdersActivity) {
    // A new ChatRepository is created for every load.
    val result = ChatRepository(activity).getPointsOrders()
    // A Result is either success or failure, so exactly one of this block and the one below runs.
    if (result.isSuccess) {
        val list = result.getOrThrow()
        // Old views are removed first so a reload replaces the list instead of appending to it.
        activity.contentLayout.removeAllViews()
        if (list.isEmpty()) {
            activity.showEmptyState("\u8fd8\u6ca1\u6709\u79ef\u5206\u8ba2\u5355", "\u53bb\u79ef\u5206\u5546\u57ce\u6311\u9009\u5fc3\u4eea\u597d\u7269\u5427")
        } else {
            val group = activity.contentLayout
            val countText = StringBuilderFactory.buildCountText(list.size, "\u5171 ", " \u7b14\u5151\u6362\u8ba2\u5355")
            val emptyTextColor = activity.emptyTextColor
            val countView = activity.createTextView(countText, 13f, emptyTextColor)
            // Only left and bottom padding are set; the bottom 14 dp separates the count from the
            // first card.
            countView.setPadding(activity.dpToPx(2), 0, 0, activity.dpToPx(14))
            group.addView(countView)
            for (item in list) {
                val card = activity.createCard()
                val row = LinearLayout(activity)
                row.gravity = Gravity.CENTER_VERTICAL
                // Zero width with weight 1 lets the order id take the spare width, pushing the
                // status badge to the row's end.
                row.addView(activity.createTextView("\u8ba2\u5355\u7f16\u53f7  " + item.id, 12f, emptyTextColor), LinearLayout.LayoutParams(0, -2, 1f))
                val status = item.status
                val buttonColor = activity.buttonColor
                val statusView = activity.createTextView(status, 12f, buttonColor)
                statusView.background = activity.createRoundedBackground(-3855)
                statusView.setPadding(activity.dpToPx(10), activity.dpToPx(5), activity.dpToPx(10), activity.dpToPx(5))
                statusView.setTypeface(null, Typeface.BOLD)
                row.addView(statusView)
                card.addView(row)
                val divider = View(activity)
                divider.setBackgroundColor(-1052429)
                // The divider spans the card's width at 1 dp thick, 10 dp below the header row.
                val divParams = LinearLayout.LayoutParams(-1, activity.dpToPx(1))
                divParams.topMargin = activity.dpToPx(10)
                card.addView(divider, divParams)
                val body = LinearLayout(activity)
                body.gravity = Gravity.CENTER_VERTICAL
                body.setPadding(0, activity.dpToPx(16), 0, activity.dpToPx(16))
                val iconTv = activity.createTextView("\u5151", 26f, buttonColor)
                iconTv.gravity = Gravity.CENTER
                iconTv.background = activity.createRoundedBackground(-3090)
                iconTv.setTypeface(null, Typeface.BOLD)
                // The icon is a fixed 72 dp square; the info column beside it takes the remaining
                // width with weight 1.
                body.addView(iconTv, LinearLayout.LayoutParams(activity.dpToPx(72), activity.dpToPx(72)))
                val info = LinearLayout(activity)
                info.orientation = LinearLayout.VERTICAL
                info.setPadding(activity.dpToPx(12), 0, 0, 0)
                // The product name and the contact line use
                // BaseScreenActivity.createDefaultTextView instead of activity.createTextView.
                val nameTv = BaseScreenActivity.createDefaultTextView(activity, item.productName, 16f, 4)
                nameTv.setTypeface(null, Typeface.BOLD)
                nameTv.setPadding(0, 0, 0, activity.dpToPx(8))
                info.addView(nameTv)
                val attrTv = activity.createTextView("\u79ef\u5206\u5151\u6362\u5546\u54c1     \u00d71", 12f, emptyTextColor)
                attrTv.setPadding(0, 0, 0, 0)
                info.addView(attrTv)
                body.addView(info, LinearLayout.LayoutParams(0, -2, 1f))
                card.addView(body)
                val deliveryCard = LinearLayout(activity)
                deliveryCard.orientation = LinearLayout.VERTICAL
                deliveryCard.background = activity.createRoundedBackground(-526086)
                deliveryCard.setPadding(activity.dpToPx(12), activity.dpToPx(10), activity.dpToPx(12), activity.dpToPx(10))
                val deliveryTitle = activity.createTextView("\u6536\u8d27\u4fe1\u606f", 11f, emptyTextColor)
                deliveryTitle.setPadding(0, 0, 0, activity.dpToPx(6))
                deliveryCard.addView(deliveryTitle)
                val contact = BaseScreenActivity.createDefaultTextView(activity, item.receiver + "    " + item.phone, 14f, 4)
                contact.setPadding(0, 0, 0, activity.dpToPx(5))
                deliveryCard.addView(contact)
                val addressTv = activity.createTextView(item.address, 13f, -10065035)
                addressTv.setPadding(0, 0, 0, 0)
                deliveryCard.addView(addressTv)
                card.addView(deliveryCard)
                val total = LinearLayout(activity)
                total.gravity = 8388629
                total.setPadding(0, activity.dpToPx(12), 0, 0)
                // The total row puts a label, the order's points in bold 22 sp and a suffix side
                // by side.
                total.addView(activity.createTextView("\u5171 1 \u4ef6\u5546\u54c1   \u5b9e\u4ed8 ", 12f, emptyTextColor))
                val pointTv = activity.createTextView(item.points.toString(), 22f, buttonColor)
                pointTv.setTypeface(null, Typeface.BOLD)
                total.addView(pointTv)
                total.addView(activity.createTextView(" \u79ef\u5206", 12f, buttonColor))
                card.addView(total)
                // Each card goes through addToContent, while the count view is added to
                // contentLayout directly.
                activity.addToContent(card)
            }
        }
    }
    if (result.isFailure) {
        // Failure also clears the content, so stale orders never sit next to the error state.
        activity.contentLayout.removeAllViews()
        activity.showEmptyState("\u8ba2\u5355\u52a0\u8f7d\u5931\u8d25", "\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5")
        activity.addToContent(activity.createButton("\u91cd\u65b0\u52a0\u8f7d", TaskFunction(9, activity)))
    }
}
