/*
 * Handles pinch zoom on a ZoomImageView, keeping its scale between 1 and maxScale and applying
 * each step to the view's matrix around the pinch focus.
 */
package app.chat.ui

import android.view.ScaleGestureDetector

class ImageScaleListener(private val view: ZoomImageView) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScale(detector: ScaleGestureDetector): Boolean {
        val previousScale = view.scale
        val newScale = (previousScale * detector.scaleFactor).coerceIn(1f, view.maxScale)
        // Only the clamped ratio is applied. For example, with a scale of 2, a gesture factor of
        // 1.5 and a maxScale of 2.5, the new scale is 2.5 and the matrix grows by 1.25.
        val factor = newScale / previousScale
        view.scale = newScale
        view.zoomMatrix.postScale(factor, factor, detector.focusX, detector.focusY)
        view.centerImage()
        view.imageMatrix = view.zoomMatrix
        return true
    }

    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        view.parent?.requestDisallowInterceptTouchEvent(true)
        // Returning false when there is no drawable cancels the gesture, after the parent has
        // already been told not to intercept.
        return view.drawable != null
    }

    override fun onScaleEnd(detector: ScaleGestureDetector) {
        // A scale that ends just above 1 snaps back to the fitted view.
        if (view.scale < 1.05f) view.fitImage()
    }
}
