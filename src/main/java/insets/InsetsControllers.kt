package insets

import android.view.Window
import androidx.core.view.SoftwareKeyboardControllerCompat

/* The system-bar controller that callers pick by API level; androidx.core does the per-level work. */
class InsetsControllerApi35(window: Window, keyboard: SoftwareKeyboardControllerCompat) : InsetsController(window)

class InsetsControllerApi30(window: Window, keyboard: SoftwareKeyboardControllerCompat) : InsetsController(window)

class InsetsControllerApi26(window: Window, keyboard: SoftwareKeyboardControllerCompat) : InsetsController(window)

class InsetsControllerLegacy(window: Window, keyboard: SoftwareKeyboardControllerCompat) : InsetsController(window)
