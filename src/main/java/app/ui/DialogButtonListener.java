/*
 * Handles buttons of the chooser dialog, with behaviour fixed by mode. Mode 0 dismisses the
 * dialog, and mode 1 submits the selected invitees. Any other mode reloads the content.
 */
package app.ui;

import android.view.View;

import androidx.lifecycle.LifecycleOwnerKt;

import com.cysara.changliao.R;

import kotlinx.coroutines.BuildersKt;

public final class DialogButtonListener implements View.OnClickListener {
    public final int mode;
    public final ChooserDialog holder;

    public DialogButtonListener(ChooserDialog chooserDialog, int mode) {
        this.mode = mode;
        this.holder = chooserDialog;
    }

    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                this.holder.dialog.dismiss();
                return;
            case 1:
                ChooserDialog chooserDialog = this.holder;
                // Submitting needs the list loaded, no submission already running, and at least
                // one selected username; otherwise the tap does nothing.
                if (chooserDialog.loaded && !chooserDialog.submitting && !chooserDialog.selectedUsernames.isEmpty()) {
                    // The submitting flag and the disabled input, cancel and confirm controls are
                    // set before the launch, so repeated taps or a dismissal cannot start a second
                    // submission.
                    chooserDialog.submitting = true;
                    chooserDialog.inputField.setEnabled(false);
                    chooserDialog.dialog.setCancelable(false);
                    chooserDialog.contentView.findViewById(R.id.inviteConfirmButton).setEnabled(false);
                    chooserDialog.updateViews();
                    // The job is kept in submitJob so the dialog can refer to it later; it runs in
                    // the activity's lifecycle scope and ends with it.
                    chooserDialog.submitJob = BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(chooserDialog.activity), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new InviteSubmitter(chooserDialog));
                    return;
                }
                return;
            default:
                this.holder.reload();
                return;
        }
    }
}
