package insets

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

/** MainActivity's toolbar: it grows by the status bar's height and keeps its title below it. */
class ToolbarStatusBarInsets(val height: Int, val padding: Int) : OnApplyWindowInsetsListener {
  override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
    val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
    // A height of zero or less leaves the layout height alone. Otherwise the height grows by the
    // top inset, for example 56 + 24 = 80.
    if (height > 0) {
      val layoutParams = view.layoutParams
      layoutParams.height = top + height
      view.layoutParams = layoutParams
    }
    // The top padding is set rather than added to, so repeated inset passes do not accumulate.
    view.setPadding(view.paddingLeft, padding + top, view.paddingRight, view.paddingBottom)
    return insets
  }
}
