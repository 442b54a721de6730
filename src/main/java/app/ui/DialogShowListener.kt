/*
 * Finishes setting up the app update dialog once it is on screen. The positive button is styled
 * and given an UpdateClickListener, the views are synced to the current download state, and a
 * download progress loop starts in the activity's lifecycle scope. All three steps get the same
 * checkbox, button, progress bar, title, message and selectedRef, so they work on one shared set
 * of views and one selection.
 */
package app.ui

import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import app.api.AppVersionResponse
import com.cysara.changliao.MainActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

class DialogShowListener(
    private val host: AlertDialog,
    private val textColor: Int,
    private val jobHolder: Ref.ObjectRef<Any?>,
    private val activity: MainActivity,
    private val update: AppVersionResponse,
    private val selectedRef: Ref.ObjectRef<String?>,
    private val checkBox: CheckBox,
    private val progressBar: ProgressBar,
    private val titleView: TextView,
    private val messageView: TextView,
) : DialogInterface.OnShowListener {
    override fun onShow(dialogRef: DialogInterface) {
        // Done in onShow because getButton can return null before the dialog is created.
        val confirm = host.getButton(DialogInterface.BUTTON_POSITIVE)
        confirm.setTextColor(textColor)
        val listener = UpdateClickListener(
            activity,
            update,
            selectedRef,
            checkBox,
            confirm,
            progressBar,
            titleView,
            messageView,
            0,
        )
        confirm.setOnClickListener(listener)
        activity.updateDownloadState(
            checkBox,
            confirm,
            progressBar,
            titleView,
            messageView,
            selectedRef,
            update,
        )
        val scope = activity.lifecycleScope
        // lifecycleScope cancels this loop when the activity is destroyed.
        val job = scope.launch {
            runDownloadProgressLoop(
            host,
            activity,
            checkBox,
            confirm,
            progressBar,
            titleView,
            messageView,
            selectedRef,
            update,
            )
        }
        // The job is published through the caller's holder, so it can still be reached after this
        // listener returns.
        jobHolder.element = job
    }
}
