/*
 * Dismisses the dialog on click only while the shared Ref flag is still false, so whoever holds
 * the flag can block the dismissal.
 */
package app.ui

import android.app.Dialog
import android.view.View
import kotlin.jvm.internal.Ref

class DismissClickListener(
    private val flag: Ref.BooleanRef,
    private val dialog: Dialog,
    private val mode: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        if (mode == 0) {
            if (!flag.element) dialog.dismiss()
        } else {
            if (!flag.element) dialog.dismiss()
        }
    }
}
