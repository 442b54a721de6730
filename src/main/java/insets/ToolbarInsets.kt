package insets

import android.app.Activity
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding

/** Edge-to-edge screens: the top bars take the status bar's height, the content the navigation bar's. */
object ToolbarInsets {
    fun applyInsets(activity: Activity, topViews: List<View>, content: View) {
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
        topViews.forEach { padBy(it, top = true) }
        padBy(content, top = false)
    }

    fun applyInsets(activity: Activity, toolbar: View, content: View) = applyInsets(activity, listOf(toolbar), content)

    private fun padBy(view: View, top: Boolean) {
        val start = if (top) view.paddingTop else view.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            if (top) v.updatePadding(top = start + bars.top) else v.updatePadding(bottom = start + bars.bottom)
            insets
        }
        ViewCompat.requestApplyInsets(view)
    }
}
