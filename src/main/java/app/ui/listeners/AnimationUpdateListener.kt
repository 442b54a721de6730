/*
 * Passes each animation frame to a target chosen by kind. Kind 1 writes the float value into a
 * ChatSkeletonView's progress and invalidates it so it redraws.
 */
package app.ui.listeners

import android.animation.ValueAnimator
import com.cysara.changliao.ui.ChatSkeletonView

class AnimationUpdateListener(
    val kind: Int,
    val target: Any
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        when (kind) {
            1 -> {
                val value = animation.animatedValue as Float
                val skeleton = target as ChatSkeletonView
                skeleton.animationProgress = value
                skeleton.invalidate()
            }

        }
    }
}
