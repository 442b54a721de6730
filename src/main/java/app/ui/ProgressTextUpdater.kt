/*
 * Shows a download percentage, or an ellipsis for negative values, only while the label's tag
 * still matches this task.
 */
package app.ui

import android.widget.TextView

class ProgressTextUpdater(
    private val view: TextView?,
    private val tag: String,
    private val mode: Int,
) : (Int) -> Unit {
    override fun invoke(percent: Int) {
        val label = when (mode) {
            0 -> if (percent >= 0) "$percent%" else "…"
            else -> if (percent >= 0) "$percent%" else "…"
        }
        if (view?.tag == tag) view.text = label
    }
}
