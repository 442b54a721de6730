/*
 * Shows one drawable through an image matrix that first fits it inside the padded area, then lets
 * pinch, drag and double tap change it. zoomMatrix is the shared working matrix: each gesture
 * edits it, centerImage clamps it, and only then is it assigned to imageMatrix. scale tracks zoom
 * relative to the fitted size, kept between 1 and maxScale, and decides whether drags pan and
 * whether the parent may intercept touches. Fitting is deferred with post after size or drawable
 * changes so width and height are already laid out.
 */
package app.chat.ui

import android.content.Context
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView

/**
 * 单张图片查看框：适配屏幕、双指缩放。
 */
class ZoomImageView(context: Context) : AppCompatImageView(context, null, 0) {
    @JvmField
    val zoomMatrix = Matrix()
    /**
     * Zoom relative to the fitted size, not to the drawable's pixels; fitImage resets it to 1.
     */
    var scale = 1f
    val maxScale = 5f
    val scaleDetector = ScaleGestureDetector(context, ImageScaleListener(this))
    val gestureDetector = GestureDetector(context, ZoomGestureListener(this))

    init {
        scaleType = ImageView.ScaleType.MATRIX
    }

    fun fitImage() {
        val d = drawable ?: return
        val w = width
        val h = height
        // Returns without change before layout, or for drawables that report no intrinsic size.
        if (w <= 0 || h <= 0) return
        val dw = d.intrinsicWidth
        val dh = d.intrinsicHeight
        if (dw <= 0 || dh <= 0) return

        val scaleW = (w - paddingLeft - paddingRight).toFloat() / dw
        val scaleH = (h - paddingTop - paddingBottom).toFloat() / dh
        // Example: a 1000×500 drawable in a 500×500 view without padding gives scaleW 0.5 and
        // scaleH 1, so fitScale 0.5, dx 0 and dy (500 − 250) / 2 = 125.
        val fitScale = minOf(scaleW, scaleH)
        val dx = paddingLeft + (w - paddingLeft - paddingRight - dw * fitScale) / 2f
        val dy = paddingTop + (h - paddingTop - paddingBottom - dh * fitScale) / 2f

        zoomMatrix.reset()
        zoomMatrix.postScale(fitScale, fitScale)
        zoomMatrix.postTranslate(dx, dy)
        scale = 1f
        imageMatrix = zoomMatrix
    }

    fun centerImage() {
        val d = drawable ?: return
        val bounds = android.graphics.RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
        // Maps the drawable's own bounds through the current matrix to get where it sits on screen
        // now.
        zoomMatrix.mapRect(bounds)
        val viewW = (width - paddingLeft - paddingRight).toFloat()
        val viewH = (height - paddingTop - paddingBottom).toFloat()
        val left = paddingLeft.toFloat()
        val top = paddingTop.toFloat()
        val right = left + viewW
        val bottom = top + viewH
        var dx = 0f
        var dy = 0f
        // A side narrower than the view is centred; a wider one is only shifted back so no gap
        // shows at either edge.
        if (bounds.width() <= viewW) {
            dx = (left + right) / 2f - bounds.centerX()
        } else {
            if (bounds.right < right) dx = right - bounds.right
            else if (bounds.left > left) dx = left - bounds.left
        }
        if (bounds.height() <= viewH) {
            dy = (top + bottom) / 2f - bounds.centerY()
        } else {
            if (bounds.bottom < bottom) dy = bottom - bounds.bottom
            else if (bounds.top > top) dy = top - bounds.top
        }
        // Only edits zoomMatrix. Callers must assign imageMatrix afterwards for the change to show.
        zoomMatrix.postTranslate(dx, dy)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        post { fitImage() }
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        post { fitImage() }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        when (event.actionMasked) {
            // While zoomed, the parent is kept from intercepting the drag; it is released only
            // once back at fitted size.
            MotionEvent.ACTION_DOWN -> if (scale > 1f) parent?.requestDisallowInterceptTouchEvent(true)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (scale <= 1f) parent?.requestDisallowInterceptTouchEvent(false)
        }
        // Consuming every event keeps both detectors receiving the full gesture stream.
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    private class ImageScaleListener(private val view: ZoomImageView) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean {
            var factor = d.scaleFactor
            val newScale = view.scale * factor
            when {
                // Clamps factor so the product lands exactly on 1 or maxScale: at scale 4 a factor
                // of 1.5 becomes 5 / 4 = 1.25.
                newScale < 1f -> factor = 1f / view.scale
                newScale > view.maxScale -> factor = view.maxScale / view.scale
            }
            view.scale *= factor
            // Scaling about the pinch focus keeps the point between the fingers still before
            // clamping.
            view.zoomMatrix.postScale(factor, factor, d.focusX, d.focusY)
            view.centerImage()
            view.imageMatrix = view.zoomMatrix
            return true
        }
    }

    private class ZoomGestureListener(private val view: ZoomImageView) : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            // At fitted size drags do nothing here, leaving them to the parent.
            if (view.scale <= 1f) return false
            // The scroll distances are the previous position minus the current one, so negating
            // them moves the image with the finger.
            view.zoomMatrix.postTranslate(-dx, -dy)
            view.centerImage()
            view.imageMatrix = view.zoomMatrix
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            view.post {
                // Above 1.1 counts as zoomed and returns to the fit; otherwise, including a slight
                // pinch, it zooms to twice the fitted size about the tap point.
                if (view.scale > 1.1f) {
                    view.fitImage()
                    view.invalidate()
                } else {
                    // Twice the fitted size, so the matrix agrees with scale (relative to fitted).
                    view.fitImage()
                    view.zoomMatrix.postScale(2f, 2f, e.x, e.y)
                    view.scale = 2f
                    view.centerImage()
                    view.imageMatrix = view.zoomMatrix
                    view.invalidate()
                }
            }
            return true
        }
    }
}
