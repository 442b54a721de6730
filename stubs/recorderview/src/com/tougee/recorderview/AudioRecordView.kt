/*
 * Stand-in for com.tougee.recorderview.AudioRecordView (the audio-recorder view library, which no
 * registry serves): hold the record button to record a voice message, release to send, slide left
 * (or tap the panel's hint) to cancel; the recording ends by itself at the panel's time limit.
 * Only what this app uses: the record button, the circle, the panel, and a callback.
 */
package com.tougee.recorderview

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

class AudioRecordView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    interface Callback {
        /** Whether recording may start now (for example, the permission is granted). */
        fun isReady(): Boolean

        fun onRecordStart()

        /** The recording is finished and should be sent. */
        fun onRecordEnd()

        /** The recording was cancelled and should be discarded. */
        fun onRecordCancel()
    }

    /** The view's children: the record button, the circle under it, and the time panel. */
    class Binding(val recordIb: ImageView, val recordCircle: RecordCircleView, val slidePanel: SlidePanelView)

    val binding: Binding
    var callback: Callback? = null

    /** True from the start of a recording until it ends or is cancelled. */
    var isRecording: Boolean = false
        private set

    private var downX = 0f

    init {
        val density = resources.displayMetrics.density
        val panel = SlidePanelView(context).apply { visibility = View.GONE }
        val circle = RecordCircleView(context).apply { visibility = View.GONE }
        val button = ImageView(context).apply {
            setImageResource(android.R.drawable.ic_btn_speak_now)
            contentDescription = "录音"
        }
        addView(panel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL or Gravity.START))
        val circleSize = (96 * density).toInt()
        addView(circle, LayoutParams(circleSize, circleSize, Gravity.CENTER_VERTICAL or Gravity.END))
        val buttonSize = (48 * density).toInt()
        addView(button, LayoutParams(buttonSize, buttonSize, Gravity.CENTER_VERTICAL or Gravity.END))
        binding = Binding(button, circle, panel)
        panel.callback = object : SlidePanelView.Callback {
            override fun onTimeout() = stopRecord(false)
            override fun onCancel() = stopRecord(true)
        }
        setUpTouch(button, density)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setUpTouch(button: View, density: Float) {
        val cancelDistance = 120 * density
        button.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.rawX
                    startRecord()
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    if (isRecording) {
                        val dx = (event.rawX - downX).coerceAtMost(0f)
                        binding.slidePanel.slideText(dx)
                        if (-dx >= cancelDistance) stopRecord(true)
                    }
                    true
                }
                MotionEvent.ACTION_UP -> {
                    if (isRecording) stopRecord(false)
                    true
                }
                MotionEvent.ACTION_CANCEL -> {
                    if (isRecording) stopRecord(true)
                    true
                }
                else -> false
            }
        }
    }

    /** Starts a recording if the view is enabled and the callback is ready. */
    fun startRecord() {
        val cb = callback ?: return
        if (isRecording || !isEnabled || !cb.isReady()) return
        isRecording = true
        binding.slidePanel.visibility = View.VISIBLE
        binding.recordCircle.visibility = View.VISIBLE
        binding.slidePanel.slideText(0f)
        binding.slidePanel.onStart()
        cb.onRecordStart()
    }

    /** Ends the recording: [cancel] discards it, otherwise it is sent. */
    fun stopRecord(cancel: Boolean) {
        if (!isRecording) return
        isRecording = false
        binding.slidePanel.onEnd()
        binding.slidePanel.visibility = View.GONE
        binding.recordCircle.animate().cancel()
        binding.recordCircle.visibility = View.GONE
        if (cancel) callback?.onRecordCancel() else callback?.onRecordEnd()
    }

    /** The current input level, 0 to 1, shown by the circle. */
    fun setAmplitude(level: Float) {
        binding.recordCircle.amplitude = level
    }
}
