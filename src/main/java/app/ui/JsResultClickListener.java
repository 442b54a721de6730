/*
 * Dialog button listener that settles a WebView JavaScript dialog: action 0 confirms the JsResult
 * and any other action cancels it, with the clicked button index ignored.
 */
package app.ui;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class JsResultClickListener implements android.content.DialogInterface.OnClickListener {
    @Override public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.action) {
            case 0: {
                // Confirming tells the page the user accepted the dialog.
                this.result.confirm();
                break;
            }
            default: {
                this.result.cancel();
                break;
            }
        }
    }

    public final JsResult result;
    public final int action;

    public JsResultClickListener(JsResult jsResult, int action) {
        this.action = action;
        this.result = jsResult;
    }
}
