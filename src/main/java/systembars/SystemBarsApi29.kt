package systembars

import android.view.Window
import androidx.annotation.RequiresApi

/** Turns off the contrast scrim that Android 10+ draws behind transparent system bars. */
@RequiresApi(29)
object SystemBarsApi29 {
    fun disableStatusBarContrast(window: Window) {
        window.isStatusBarContrastEnforced = false
    }

    fun disableNavigationBarContrast(window: Window) {
        window.isNavigationBarContrastEnforced = false
    }
}
