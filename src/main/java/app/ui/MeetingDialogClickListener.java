/*
 * Handles dialog clicks for MeetingActivity. Action 0 opens the system overlay-permission settings
 * for this app through the activity's settingsLauncher; any other action is a two-item choice
 * where item 0 minimizes to a floating window and any other item clicks the meeting page's leave
 * element.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.cysara.changliao.MeetingActivity;

public final class MeetingDialogClickListener implements DialogInterface.OnClickListener {
    @Override public final void onClick(DialogInterface dialogInterface, int which) {
        MeetingActivity activity = this.activity;
        switch (this.action) {
            case 0: {
                // The package: URI narrows the settings screen to this app, as in package:
                // followed by getPackageName().
                activity.settingsLauncher.launch(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + activity.getPackageName())));
                break;
            }
            default: {
                if (which == 0) {
                    activity.minimizeToFloatingWindow();
                } else {
                    // With no session or no WebView yet, the leave choice does nothing.
                    MeetingWindow meetingWindow = activity.session;
                    if (meetingWindow != null) {
                        WebView webView = meetingWindow.webView;
                        if (webView != null) {
                            // Runs inside the page, so leaving goes through the leave element's
                            // own click handling; the null callback discards the script's result.
                            webView.evaluateJavascript("document.getElementById('leave').click()", null);
                        }
                    }
                }
                break;
            }
        }
    }

    public final MeetingActivity activity;
    public final int action;

    public MeetingDialogClickListener(MeetingActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }
}
