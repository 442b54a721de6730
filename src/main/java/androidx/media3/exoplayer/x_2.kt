package androidx.media3.exoplayer

import android.view.View
import android.view.ViewGroup
import androidx.core.view.OnApplyWindowInsetsListener as InsetsListener
import androidx.core.view.WindowInsetsCompat as InsetsState
import kotlin.math.max

class x_2(val offset: Int, val mode: Int) : InsetsListener {
  override fun onApplyWindowInsets(v: View, y: InsetsState): InsetsState {
    val insets: InsetsState = y
    // Modes 3 to 5 each set one edge; any other mode takes the else branch.
    when (mode) {
      3 -> {
        val top = insets.getInsets(1).top
        v.setPadding(v.paddingLeft, offset + top, v.paddingRight, v.paddingBottom)
      }
      4 -> {
        val bottom = insets.getInsets(2).bottom
        v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, offset + bottom)
      }
      5 -> {
        val top = insets.getInsets(1).top
        val layoutParams: ViewGroup.LayoutParams? = v.layoutParams
        // Views whose params lack margins are left unchanged.
        if (layoutParams is ViewGroup.MarginLayoutParams) {
          layoutParams.topMargin = offset + top
          v.layoutParams = layoutParams
        }
      }
      else -> {
        // The larger of the two bottom insets wins. For example, 48 and 300 give a bottom padding
        // of 300 + offset.
        val bottom = max(
          insets.getInsets(2).bottom,
          insets.getInsets(8).bottom,
        )
        v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, bottom + offset)
      }
    }
    return y
  }
}
