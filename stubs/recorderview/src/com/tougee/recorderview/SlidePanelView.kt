/*
 * Stand-in for com.tougee.recorderview.SlidePanelView (the audio-recorder view library, which no
 * registry serves): the bar shown while a voice message is recorded, with the elapsed time and a
 * "slide to cancel" hint. It ticks once a second and reports the timeout when the limit is
 * reached; a tap on the hint cancels.
 */
package com.tougee.recorderview

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

class SlidePanelView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    interface Callback {
        /** The recording reached [timeoutSeconds]. */
        fun onTimeout()

        /** The user cancelled from the panel. */
        fun onCancel()
    }

    /** The panel's child views. */
    class Binding(val timeText: TextView, val slideText: TextView)

    val binding: Binding
    var callback: Callback? = null

    /** Longest recording, in seconds. */
    var timeoutSeconds: Int = 60

    /** Seconds recorded so far. */
    var elapsedSeconds: Int = 0
        private set

    private var ticking = false

    /** Ticks on the main thread whether or not the panel is attached yet. */
    private val ticker = Handler(Looper.getMainLooper())

    private val tick = object : Runnable {
        override fun run() {
            if (!ticking) return
            if (elapsedSeconds >= timeoutSeconds) {
                ticking = false
                callback?.onTimeout()
                return
            }
            elapsedSeconds++
            binding.timeText.text = formatTime(elapsedSeconds)
            ticker.postDelayed(this, 1000L)
        }
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val time = TextView(context).apply { text = formatTime(0) }
        val slide = TextView(context).apply {
            text = "< 滑动取消"
            gravity = Gravity.CENTER
            setOnClickListener { callback?.onCancel() }
        }
        addView(time, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(slide, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        binding = Binding(time, slide)
    }

    /** Starts the clock from 0. */
    fun onStart() {
        ticker.removeCallbacks(tick)
        elapsedSeconds = 0
        binding.timeText.text = formatTime(0)
        ticking = true
        ticker.postDelayed(tick, 1000L)
    }

    /** Stops the clock. */
    fun onEnd() {
        ticking = false
        ticker.removeCallbacks(tick)
    }

    /** Moves the hint with the finger, [dx] ≤ 0 px. */
    fun slideText(dx: Float) {
        binding.slideText.translationX = dx
    }

    override fun onDetachedFromWindow() {
        onEnd()
        super.onDetachedFromWindow()
    }

    companion object {
        fun formatTime(seconds: Int): String = "%02d:%02d".format(seconds / 60, seconds % 60)
    }
}
