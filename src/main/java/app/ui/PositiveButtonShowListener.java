/*
 * Dialog show listener that replaces the positive button's click listener once the dialog is
 * showing, so the button runs its own handler instead of the dialog's default dismiss-on-click.
 * Mode 0 wires a PasswordClearListener for the forward picker; any other mode wires a
 * FormSubmitClickListener for a UserSearchActivity group form. The three Object arguments are cast
 * to different types per mode.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import app.model.DiscoverableGroup;
import app.ui.listeners.PasswordClearListener;

import com.cysara.changliao.ForwardPickerActivity;
import com.cysara.changliao.UserSearchActivity;

import java.util.List;

public final class PositiveButtonShowListener implements android.content.DialogInterface.OnShowListener {
    @Override public final void onShow(DialogInterface dialogInterface) {
        switch (this.mode) {
            case 0: {
                // Mode 0 expects an appcompat AlertDialog, a List, a ForwardPickerActivity and a boolean[].
                // Any other argument types throw ClassCastException.
                androidx.appcompat.app.AlertDialog alertDialog = (androidx.appcompat.app.AlertDialog) this.dialog;
                // getButton returns the button only after the dialog is shown, which is why this
                // wiring happens in onShow.
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new PasswordClearListener(1, (List) this.firstArg, (ForwardPickerActivity) this.secondArg, alertDialog, (boolean[]) this.thirdArg));
                break;
            }
            default: {
                // This branch needs a framework android.app.AlertDialog, unlike the appcompat one
                // in mode 0; the wrong kind throws ClassCastException.
                AlertDialog alertDialog = (AlertDialog) this.dialog;
                Object activityArg = this.firstArg;
                Object groupArg = this.secondArg;
                Object inputArg = this.thirdArg;
                Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                // Arguments map first to the activity, second to the group and third to the input
                // field; the button itself and the dialog are passed too.
                button.setOnClickListener(new FormSubmitClickListener(button, (UserSearchActivity) activityArg, (DiscoverableGroup) groupArg, (EditText) inputArg, alertDialog, 1));
                break;
            }
        }
    }

    public final Dialog dialog;
    public final Object firstArg;
    public final int mode;
    public final Object secondArg;
    public final Object thirdArg;

    public PositiveButtonShowListener(Dialog dialog, Object firstArg, Object secondArg, Object thirdArg, int mode) {
        this.mode = mode;
        this.dialog = dialog;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.thirdArg = thirdArg;
    }
}
