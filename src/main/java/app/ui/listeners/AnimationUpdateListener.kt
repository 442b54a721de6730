package app.ui.listeners

import android.animation.ValueAnimator
import com.cysara.changliao.ui.ChatSkeletonView
import inputfield.SkeletonOwner

/**
 * kind picks the cast. A target of the wrong type for its kind throws ClassCastException.
 */
class AnimationUpdateListener(
    val kind: Int,
    val target: Any
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        when (kind) {
            0 -> {
                val self = target as AnimatedRegionView
                self.animationValue = animation.animatedValue as Float
                // Only the region is invalidated, not the whole view.
                self.invalidate(self.region)
            }

            1 -> {
                val value = animation.animatedValue as Float
                val self = target as ChatSkeletonView
                self.animationProgress = value
                self.invalidate()
            }

            else -> {
                // Any kind other than 0 and 1 expects a SkeletonOwner.
                val it = (target as SkeletonOwner).iconView
                it.setAlpha(animation.animatedValue as Float)
            }
        }
    }
}
