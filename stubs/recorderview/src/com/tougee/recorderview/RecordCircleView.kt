/*
 * Stand-in for com.tougee.recorderview.RecordCircleView (the audio-recorder view library, which no
 * registry serves): the pulsing circle shown under the finger while a voice message is recorded.
 * Only what this app uses: a circle whose size follows the input level, shown and hidden by
 * AudioRecordView.
 */
package com.tougee.recorderview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class RecordCircleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#3D75E3") }

    /** Input level, 0 (silence) to 1 (loud); the circle grows with it. */
    var amplitude: Float = 0f
        set(value) {
            field = value.coerceIn(0f, 1f)
            invalidate()
        }

    fun dpToPx(dp: Float): Int = (dp * resources.displayMetrics.density + 0.5f).toInt()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val base = dpToPx(40f).toFloat()
        val radius = minOf(width, height) / 2f
        val r = minOf(radius, base + (radius - base).coerceAtLeast(0f) * amplitude)
        canvas.drawCircle(width / 2f, height / 2f, r, paint)
    }
}
