/*
 * Handles GestureDetector callbacks for a ZoomImageView, with type choosing which gestures it acts
 * on. Double taps toggle zoom for any type except 0, while only type 1 handles down, scroll and
 * single-tap. Each zoom or pan changes the view's matrix and scale, re-centers, then reassigns
 * imageMatrix.
 */
package app.zoom

import android.view.GestureDetector
import android.view.MotionEvent
import app.chat.ui.ZoomImageView

internal class ZoomGestureListener(private val type: Int, private val owner: Any): GestureDetector.SimpleOnGestureListener() {
    override fun onDoubleTap(e: MotionEvent): Boolean {
        when (type) {
            0 -> {}
            else -> with(owner as ZoomImageView) {
                // Above 1.05 counts as zoomed and resets to fit; otherwise zooms to 2.5, so scales
                // just over 1 still zoom in.
                val newScale = if (scale > 1.05f) 1f else 2.5f

                if (newScale == 1f) {
                    fitImage()
                } else {
                    // Scale updated
                    val factor = newScale / scale
                    scale = newScale
                    matrix.postScale(factor, factor, e.x, e.y)
                    centerImage()
                    imageMatrix = matrix
                }
            }
        }
        // The double tap is always consumed, type 0 included.
        return true
    }

    override fun onDown(e: MotionEvent) = when (type) {
        // Returning true claims the gesture so scroll and tap callbacks follow.
        1 -> true
        else -> super.onDown(e)
    }

    override fun onScroll(
        e1: MotionEvent?,
        e2: MotionEvent,
        distanceX: Float,
        distanceY: Float
    ) = when (type) {
        1 -> with(owner as ZoomImageView) {
            // No pan while unzoomed or during a pinch.
            if (scale <= 1f || scaleDetector.isInProgress)
                false
            else {
                // Keeps the parent from taking the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                // Negated because distance is the previous position minus the current one.
                matrix.postTranslate(-distanceX, -distanceY)
                centerImage()
                imageMatrix = matrix
                true
            }
        }
        else -> super.onScroll(e1, e2, distanceX, distanceY)
    }

    override fun onSingleTapConfirmed(e: MotionEvent) = when (type) {
        1 -> {
            (owner as ZoomImageView).performClick()
            true
        }
        else -> super.onSingleTapConfirmed(e)
    }
}
