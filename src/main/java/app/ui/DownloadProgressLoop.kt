/*
 * Refreshes the update-download views every half second for as long as the dialog is showing,
 * passing the views, the shared state holder and the version info to
 * MainActivity.updateDownloadState.
 */
package app.ui

import android.widget.Button
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.api.AppVersionResponse
import com.cysara.changliao.MainActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

suspend fun runDownloadProgressLoop(
    dialog: AlertDialog,
    activity: MainActivity,
    checkBox: CheckBox,
    button: Button,
    progressBar: ProgressBar,
    labelView: TextView,
    valueView: TextView,
    state: Ref.ObjectRef<String?>,
    model: AppVersionResponse
) {
    if (!dialog.isShowing()) {
        return
    }
    // The check comes after the delay, so one more update can run after the dialog closes.
    do {
        delay(500L)
        activity.updateDownloadState(checkBox, button, progressBar, labelView, valueView, state, model)
    } while (dialog.isShowing())
}
