package insets

import android.app.Activity
import android.view.View
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.updatePadding

/** Edge-to-edge screens: the top bars take the status bar's height, the content the navigation bar's. */
object ToolbarInsets {
    fun applyInsets(activity: Activity, topViews: List<View>, content: View) {
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
        topViews.forEach { padBy(it, top = true) }
        padBy(content, top = false)
    }

    fun applyInsets(activity: Activity, toolbar: View, content: View) = applyInsets(activity, listOf(toolbar), content)

    /** The same as [applyInsets] for screens that name it after their toolbar. */
    fun setupToolbar(activity: Activity, toolbar: View, content: View) = applyInsets(activity, toolbar, content)

    /**
     * A toolbar inside an app bar: the app bar takes the status bar's height (the toolbar moves
     * down with it) and the rest of the screen keeps clear of the navigation bar.
     */
    fun install(activity: Activity, toolbar: View, appBar: View?) {
        applyInsets(activity, appBar ?: toolbar, activity.findViewById(android.R.id.content))
    }

    /**
     * Draws behind the system bars in the given colours. [lightStatusBar] picks dark status-bar
     * icons; the navigation-bar icons follow the brightness of its colour.
     */
    fun setupWindow(activity: Activity, @ColorRes statusBarColor: Int, @ColorRes navigationBarColor: Int, lightStatusBar: Boolean) {
        val window = activity.window
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val navigationColor = ContextCompat.getColor(activity, navigationBarColor)
        window.statusBarColor = ContextCompat.getColor(activity, statusBarColor)
        window.navigationBarColor = navigationColor
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.isAppearanceLightStatusBars = lightStatusBar
        controller.isAppearanceLightNavigationBars = ColorUtils.calculateLuminance(navigationColor) > 0.5
    }

    /** A bottom bar on an edge-to-edge screen keeps its items above the navigation bar. */
    fun setupBottomBar(bottomBar: View) = padBy(bottomBar, top = false)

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
