package windowinsets

import android.view.Window
import androidx.core.view.WindowInsetsControllerCompat

/** Light or dark system-bar icons of a window (androidx.core's WindowInsetsControllerCompat). */
abstract class Dimens(window: Window) {
    private val controller = WindowInsetsControllerCompat(window, window.decorView)

    fun setLightStatusBars(light: Boolean) {
        controller.isAppearanceLightStatusBars = light
    }

    fun setLightNavigationBars(light: Boolean) {
        controller.isAppearanceLightNavigationBars = light
    }
}
