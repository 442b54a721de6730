package androidx.media3.exoplayer

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener as InsetsListener
import androidx.core.view.WindowInsetsCompat as InsetsState

/** MainActivity's toolbar: it grows by the status bar's height and keeps its title below it. */
class v_2(val height: Int, val padding: Int) : InsetsListener {
  override fun onApplyWindowInsets(v: View, y: InsetsState): InsetsState {
    val top = y.getInsets(InsetsState.Type.statusBars()).top
    // A height of zero or less leaves the layout height alone. Otherwise the height grows by the
    // top inset, for example 56 + 24 = 80.
    if (height > 0) {
      val layoutParams = v.layoutParams
      layoutParams.height = top + height
      v.layoutParams = layoutParams
    }
    // The top padding is set rather than added to, so repeated inset passes do not accumulate.
    v.setPadding(v.paddingLeft, padding + top, v.paddingRight, v.paddingBottom)
    return y
  }
}
