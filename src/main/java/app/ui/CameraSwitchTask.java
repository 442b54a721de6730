/*
 * Runnable that acts on an IncomingCallActivity when run: action 0 reports a "connect_failed"
 * failure through the activity, and any other action shows a short toast saying the camera switch
 * failed.
 */
package app.ui;

import android.widget.Toast;

import com.cysara.changliao.IncomingCallActivity;

public final class CameraSwitchTask implements java.lang.Runnable {
    @Override public final void run() {
        IncomingCallActivity activity = this.activity;
        switch (this.action) {
            case 0: {
                activity.reportFailure("connect_failed");
                break;
            }
            default: {
                Toast.makeText(activity, "摄像头切换失败", Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }

    public final IncomingCallActivity activity;
    /**
     * Set at construction. Only 0 is matched, so every other value takes the toast branch.
     */
    public final int action;

    public CameraSwitchTask(IncomingCallActivity incomingCallActivity, int action) {
        this.action = action;
        this.activity = incomingCallActivity;
    }
}
