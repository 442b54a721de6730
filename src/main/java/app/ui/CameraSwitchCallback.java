package app.ui;

import com.cysara.changliao.IncomingCallActivity;

import org.webrtc.CameraVideoCapturer;

import tasks.FlagRunnable;

public final class CameraSwitchCallback implements CameraVideoCapturer.CameraSwitchHandler {
    public final IncomingCallActivity activity;

    public CameraSwitchCallback(IncomingCallActivity incomingCallActivity) {
        this.activity = incomingCallActivity;
    }

    /**
     * Capturer callbacks may arrive off the main thread, so both results are posted to the UI
     * thread before touching the activity.
     */
    public final void onCameraSwitchDone(boolean isFrontCamera) {
        IncomingCallActivity incomingCallActivity = this.activity;
        incomingCallActivity.runOnUiThread(new FlagRunnable(incomingCallActivity, isFrontCamera, 3));
    }

    public final void onCameraSwitchError(String errorDescription) {
        IncomingCallActivity incomingCallActivity = this.activity;
        incomingCallActivity.runOnUiThread(new CameraSwitchTask(incomingCallActivity, 1));
    }
}
