package androidx.media3.exoplayer

import android.view.View
import androidx.activity.result.ActivityResultCallback as ResultCallback
import androidx.core.view.OnApplyWindowInsetsListener as InsetsListener
import androidx.core.view.WindowInsetsCompat as InsetsState
import com.cysara.changliao.R

/** Shared callback whose behaviour is selected by [code]. */
class r_2(val code: Int) : ResultCallback<Boolean>, InsetsListener {

  /**
   * The notification-permission result: the app works either way, so it is not acted on.
   */
  override fun onActivityResult(o: Boolean) {
  }

  /**
   * Codes 13 and 15 and code 14 differ only in the inset type read. The existing padding is
   * replaced outright.
   */
  override fun onApplyWindowInsets(view: View, insets: InsetsState): InsetsState {
    when (code) {
      13 -> {
        val bounds = insets.getInsets(519)
        view.setPadding(bounds.left, bounds.top, bounds.right, bounds.bottom)
        return insets
      }
      14 -> {
        val bounds = insets.getInsets(527)
        view.setPadding(bounds.left, bounds.top, bounds.right, bounds.bottom)
        return insets
      }
      15 -> {
        val bounds = insets.getInsets(527)
        view.setPadding(bounds.left, bounds.top, bounds.right, bounds.bottom)
        return insets
      }
      else -> {
        // Only the bottom padding of top_toolbar changes, to the inset plus 16. For example, an
        // inset of 48 gives 64. The !! throws if the view lacks top_toolbar.
        val bottom = insets.getInsets(2).bottom
        val toolbar = view.findViewById<View>(R.id.top_toolbar)!!
        toolbar.setPadding(
          toolbar.paddingLeft,
          toolbar.paddingTop,
          toolbar.paddingRight,
          bottom + 16,
        )
        return insets
      }
    }
  }
}
