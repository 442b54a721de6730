package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleOwnerKt;

import kotlinx.coroutines.BuildersKt;

import java.util.LinkedHashSet;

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
                ((AlertDialog) this.holder.dialog).dismiss();
                return;
            case 1:
                ChooserDialog chooserDialog = this.holder;
                // Submitting needs loaded data, no submit already running and at least one
                // selected username. Otherwise the click does nothing.
                if (chooserDialog.loaded && !chooserDialog.submitting && !((LinkedHashSet) chooserDialog.selectedUsernames).isEmpty()) {
                    // Setting the flag and disabling input, cancel and the button blocks a second
                    // submit or further edits while the job runs.
                    chooserDialog.submitting = true;
                    ((EditText) chooserDialog.inputField).setEnabled(false);
                    ((AlertDialog) chooserDialog.dialog).setCancelable(false);
                    ((Button) ((View) chooserDialog.contentView).findViewById(2131362244)).setEnabled(false);
                    chooserDialog.updateViews();
                    chooserDialog.submitJob = BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope((AppCompatActivity) chooserDialog.activity), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new InviteSubmitter(chooserDialog));
                    return;
                }
                return;
            default:
                this.holder.reload();
                return;
        }
    }
}
