package insets

import android.view.Window
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/** Light or dark system-bar icons of a window (androidx.core's WindowInsetsControllerCompat). */
abstract class InsetsController(window: Window) {
    private val controller = WindowInsetsControllerCompat(window, window.decorView)

    fun setLightStatusBars(light: Boolean) {
        controller.isAppearanceLightStatusBars = light
    }

    fun setLightNavigationBars(light: Boolean) {
        controller.isAppearanceLightNavigationBars = light
    }

    /** Shows the bars of [types] (a WindowInsetsCompat.Type mask, e.g. 519 for all system bars). */
    fun show(types: Int) = controller.show(types)

    fun hide(types: Int) = controller.hide(types)

    fun hideSystemBars() = controller.hide(WindowInsetsCompat.Type.systemBars())

    /** Hidden bars come back for a moment with a swipe from the edge, as in immersive full screen. */
    fun applyBehavior() {
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}
