/*
 * The offset and mode are shared by three roles. As a player event, mode 0 passes the offset to n
 * and any other mode passes it to z. As a mapper, it returns the offset for any input. As an
 * insets listener, it adds the offset to one inset edge, either as padding or as a margin.
 */
package androidx.media3.exoplayer

import android.view.View
import android.view.ViewGroup
import androidx.media3.common.d0_2
import base.Mapper
import insets.InsetsImpl
import insets.InsetsListener
import insets.InsetsState
import util.ListenerEvent
import kotlin.math.max

class OffsetCallbacks(val offset: Int, val mode: Int) : ListenerEvent, Mapper, InsetsListener {
  override fun invoke(o: Any?) {
    val player = o as d0_2
    when (mode) {
      0 -> player.n(offset)
      else -> player.z(offset)
    }
  }
  
  /**
   * The input is only cast and is otherwise ignored, so every value maps to offset.
   */
  override fun apply(v: Any?): Any? {
    v as Int?
    return offset
  }
  
  override fun onApplyInsets(v: View, y: InsetsState): InsetsState {
    val insets: InsetsImpl = y.impl
    when (mode) {
      // The top padding is rebuilt from the insets rather than from its current value, so repeated
      // dispatches do not accumulate. For example, an offset of 8 and a top inset of 40 give a
      // padding of 48.
      3 -> {
        val top = insets.getTypeInsets(1).top
        v.setPadding(v.paddingLeft, offset + top, v.paddingRight, v.paddingBottom)
      }
      4 -> {
        val bottom = insets.getTypeInsets(2).bottom
        v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, offset + bottom)
      }
      // The margin changes only when the layout params are MarginLayoutParams, and otherwise this
      // mode does nothing.
      5 -> {
        val top = insets.getTypeInsets(1).top
        val layoutParams: ViewGroup.LayoutParams? = v.layoutParams
        if (layoutParams is ViewGroup.MarginLayoutParams) {
          layoutParams.topMargin = offset + top
          v.layoutParams = layoutParams
        }
      }
      else -> {
        // The larger of the two bottom insets is used. For example, bottoms of 24 and 300 with an
        // offset of 16 give a bottom padding of 316.
        val bottom = max(
          insets.getTypeInsets(2).bottom,
          insets.getTypeInsets(8).bottom,
        )
        v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, bottom + offset)
      }
    }
    return y
  }
}
