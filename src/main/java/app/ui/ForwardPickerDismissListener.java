/*
 * Dialog button listener that finishes the ForwardPickerActivity it holds; the 0 branch and the
 * default branch both call finish, so the action code and the clicked button index do not change
 * the outcome.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;

import com.cysara.changliao.ForwardPickerActivity;

public final class ForwardPickerDismissListener implements android.content.DialogInterface.OnClickListener {
    @Override public final void onClick(DialogInterface dialogInterface, int which) {
        Activity activity = this.activity;
        switch (this.action) {
            case 0: {
                activity.finish();
                break;
            }
            default: {
                activity.finish();
                break;
            }
        }
    }

    /**
     * Stored under its concrete type but read as a plain Activity in onClick.
     */
    public final ForwardPickerActivity activity;
    public final int action;

    public ForwardPickerDismissListener(ForwardPickerActivity forwardPickerActivity, int action) {
        this.action = action;
        this.activity = forwardPickerActivity;
    }
}
