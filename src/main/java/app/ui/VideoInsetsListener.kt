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
        val navInsets = insets.getInsets(519)
        topView.setPadding(
            topView.getPaddingLeft(),
            topInset + navInsets.top,
            topView.getPaddingRight(),
            topView.getPaddingBottom()
        )
        bottomView.setPadding(
            bottomView.getPaddingLeft(),
            bottomView.getPaddingTop(),
            bottomView.getPaddingRight(),
            bottomInset + navInsets.bottom
        )
        return insets
    }
}
