package app.chat.ui

import android.app.Dialog
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.Lifecycle
import app.ui.ActionClickListener2
import coil.load
import kotlinx.coroutines.CoroutineScope
import com.cysara.changliao.R

/**
 * Runs as a coroutine body. A failed status fetch shows nothing, because only onSuccess is
 * handled.
 */
class CheckinPopupLoader(val fragment: AccountFragment) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        fragment.repository.fetchCheckinStatus().onSuccess { state ->
            // Shown only while the fragment is resumed.
            if (fragment.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && !state.checkedInToday && state.checkinEnabled) {
                showCheckinPopup()
            }
        }
    }

    private fun showCheckinPopup() {
        val context = fragment.requireContext()
        val popup = Dialog(context)
        val metrics = fragment.resources.displayMetrics

        // Read only the drawable's bounds to get its aspect ratio, so we size the
        // dialog to fit the image without ever cropping it (fitCenter preserves ratio).
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeResource(fragment.resources, R.drawable.bg_checkin_popup, options)
        // Only the bounds are read, so no bitmap is allocated. A height below 1 becomes 1 so the
        // division cannot be by zero. For example, 600 × 800 px gives 0.75.
        val aspectRatio = options.outWidth.toFloat() / options.outHeight.coerceAtLeast(1)

        // Width capped at 86 % of screen
        val maxW = (metrics.widthPixels * 0.86f).toInt()

        // Height available after reserving dpToPx(52) for the ✕ button and its top margin
        val imgHAfterClose = metrics.heightPixels * 0.80f - dpToPx(52)
        // Example on a 1080 × 2340 px screen at density 3: 2340 × 0.80 − 156 = 1716, and 1716 ×
        // 0.75 = 1287. maxW is 928, so imgW = 928.
        val maxWFromHeight = (imgHAfterClose * aspectRatio).toInt()

        // Use whichever constraint is smaller — both already preserve the aspect ratio,
        // so the full (non-cropped) content will fit.
        val imgW = minOf(maxW, maxWFromHeight).coerceAtLeast(1)
        // The height is derived from the chosen width so the ratio holds. In the example, 928 /
        // 0.75 = 1237.33, which truncates to 1237.
        val imgH = (imgW / aspectRatio).toInt()

        val container =
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
            }

        // Only the overlay image is shown — it IS the full popup content.
        // fitCenter keeps the drawable's aspect ratio; dialog is sized to match it exactly.
        val imageView =
            ImageView(context).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                contentDescription = "每日签到，积分好礼免费换，点击进入签到页面"
                load(R.drawable.bg_checkin_popup)
                setOnClickListener(ActionClickListener2(popup, fragment, context, 5))
            }
        container.addView(imageView, LinearLayout.LayoutParams(imgW, imgH))

        // Custom close button — white ✕ at 28 sp, 48 dp touch target
        val closeBtn =
            TextView(context).apply {
                text = "×"
                textSize = 28f
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
                contentDescription = "关闭签到弹窗"
                setOnClickListener { popup.dismiss() }
            }
        // The 48 dp button plus the 4 dp top margin make up the dpToPx(52) reserved in the height
        // budget, so change them together.
        container.addView(
            closeBtn,
            LinearLayout
                .LayoutParams(dpToPx(48), dpToPx(48))
                .apply { topMargin = dpToPx(4) },
        )

        popup.setContentView(container)
        popup.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popup.setCanceledOnTouchOutside(true)
        // Stored so that AccountFragment.onDestroyView() dismisses the popup and clears the reference when the
        // view goes away.
        fragment.dialog = popup
        popup.show()

        // Resize dialog width to exactly match the image — no wasted space on the sides.
        popup.window?.setLayout(imgW, WindowManager.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Truncates toward zero. For example, 52 dp at density 2.625 is 136.5, which becomes 136 px.
     */
    private fun dpToPx(dp: Int): Int = (dp * fragment.resources.displayMetrics.density).toInt()
}
