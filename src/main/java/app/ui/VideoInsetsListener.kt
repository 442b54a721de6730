/*
 * Pads a top and a bottom view clear of the system bars, setting each to its fixed base inset plus
 * the current bar size whenever insets are dispatched.
 */
package app.ui

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

class VideoInsetsListener(
    private val topInset: Int,
    private val bottomInset: Int,
    private val topView: View,
    private val bottomView: View
) : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        // Padding is built from the fixed base, not the current padding, so repeated dispatches
        // don't stack: a base of 16 plus a 24 status bar gives 40 every time.
        topView.setPadding(
            topView.getPaddingLeft(),
            topInset + bars.top,
            topView.getPaddingRight(),
            topView.getPaddingBottom()
        )
        bottomView.setPadding(
            bottomView.getPaddingLeft(),
            bottomView.getPaddingTop(),
            bottomView.getPaddingRight(),
            bottomInset + bars.bottom
        )
        // The insets are passed on unconsumed.
        return insets
    }
}
