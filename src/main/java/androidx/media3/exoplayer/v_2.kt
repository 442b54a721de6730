package androidx.media3.exoplayer

import android.view.View
import androidx.media3.common.d0_2
import insets.InsetsListener
import insets.InsetsState
import util.ListenerEvent

class v_2(val height: Int, val padding: Int) : ListenerEvent, InsetsListener {
  override fun invoke(o: Any?) {
    (o as d0_2).N(height, padding)
  }
  
  override fun onApplyInsets(v: View, y: InsetsState): InsetsState {
    val top = y.impl.getTypeInsets(1).top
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
