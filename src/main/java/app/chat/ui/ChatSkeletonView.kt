package app.chat.ui

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/** Grey placeholder bubbles shown, pulsing, while the first page of messages loads. */
class ChatSkeletonView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x22000000 }
    private val rect = RectF()
    private var pulse: ObjectAnimator? = null

    fun startAnimation() {
        visibility = VISIBLE
        if (pulse?.isRunning == true) return
        pulse = ObjectAnimator.ofFloat(this, "alpha", 1f, 0.4f).apply {
            duration = 700L
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            start()
        }
    }

    fun stopAnimation() {
        pulse?.cancel()
        pulse = null
        alpha = 1f
        visibility = GONE
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val d = resources.displayMetrics.density
        var top = 16 * d
        var left = true
        while (top + 48 * d < height) {
            val w = width * (if (left) 0.55f else 0.4f)
            val x = if (left) 16 * d else width - 16 * d - w
            rect.set(x, top, x + w, top + 40 * d)
            canvas.drawRoundRect(rect, 12 * d, 12 * d, paint)
            top += 64 * d
            left = !left
        }
    }
}
