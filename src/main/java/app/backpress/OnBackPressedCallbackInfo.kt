/*
 * Pairs a back-press callback with its owner as one immutable value.
 */
package app.backpress

import androidx.lifecycle.w_2
import backcallback.BackPressCallback

data class OnBackPressedCallbackInfo(
    val callback: BackPressCallback,
    val owner: w_2,
)
