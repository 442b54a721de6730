/*
 * Dialog cancel listener whose action code decides how target is treated: 0 finishes it as a
 * ForwardPickerActivity, and any other value cancels it as a WebView JsResult.
 */
package app.ui;

import android.content.DialogInterface;
import android.webkit.JsResult;

import com.cysara.changliao.ForwardPickerActivity;

public final class CancelListener implements android.content.DialogInterface.OnCancelListener {
    @Override public final void onCancel(DialogInterface dialogInterface) {
        Object target = this.target;
        switch (this.action) {
            case 0: {
                ((ForwardPickerActivity) target).finish();
                break;
            }
            default: {
                ((JsResult) target).cancel();
                break;
            }
        }
    }

    public final int action;
    /**
     * Typed as Object, so a target that doesn't match the action's cast throws ClassCastException
     * when the dialog is cancelled.
     */
    public final Object target;

    public CancelListener(int action, Object target) {
        this.action = action;
        this.target = target;
    }
}
