/*
 * Shows a two-button AlertDialog on the given context; only the positive button runs a caller
 * action.
 */
package app.chat.ui

import android.content.Context
import androidx.appcompat.app.AlertDialog

/** Small confirmation dialogs of the chat screens. */
class AppDialog(private val context: Context) {
    /**
     * The negative button has a null listener, so it only dismisses.
     */
    fun confirm(title: String, message: String, positiveText: String, onPositive: () -> Unit) {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton("取消", null)
            .setPositiveButton(positiveText) { _, _ -> onPositive() }
            .show()
    }
}
