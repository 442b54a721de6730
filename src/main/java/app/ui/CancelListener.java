package app.ui;

import android.content.DialogInterface;
import android.webkit.JsResult;

import com.cysara.changliao.ForwardPickerActivity;

/**
 * Action 0 closes the forward picker when the dialog is cancelled. Other values cancel the
 * JsResult so the page's script is not left waiting. The target's type must match the action.
 */
public final class CancelListener implements android.content.DialogInterface.OnCancelListener {
    @Override public final void onCancel(DialogInterface dialogInterface) {
        Object obj = this.target;
        switch (this.action) {
            case 0: {
                int i = ForwardPickerActivity.DEFAULT_MODE;
                ((ForwardPickerActivity) obj).finish();
                break;
            }
            default: {
                ((JsResult) obj).cancel();
                break;
            }
        }
    }

    public final int action;
    public final Object target;

    public CancelListener(int i, Object obj) {
        this.action = i;
        this.target = obj;
    }
}
