/*
 * Cancels a coroutine job when a dialog is dismissed; kind 0 reads the job from a ChooserDialog,
 * and any other kind reads it from an object reference.
 */
package app.ui

import android.content.DialogInterface
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

class ReleaseOnDismiss(
    private val kind: Int,
    private val target: Any,
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        when (kind) {
            0 -> (target as ChooserDialog).job?.cancel(null)
            else -> ((target as Ref.ObjectRef<*>).element as Job?)?.cancel(null)
        }
    }
}
