/*
 * Receives camera switch results from the WebRTC capturer and posts them to the activity's UI
 * thread. Success forwards whether the front camera is now active, while an error posts a fixed
 * task and drops the error text.
 */
package app.ui;

import com.cysara.changliao.IncomingCallActivity;

import org.webrtc.CameraVideoCapturer;

import tasks.FlagRunnable;

public final class CameraSwitchCallback implements CameraVideoCapturer.CameraSwitchHandler {
    public final IncomingCallActivity activity;

    public CameraSwitchCallback(IncomingCallActivity activity) {
        this.activity = activity;
    }

    public final void onCameraSwitchDone(boolean isFrontCamera) {
        activity.runOnUiThread(new FlagRunnable(activity, isFrontCamera, 3));
    }

    public final void onCameraSwitchError(String errorDescription) {
        activity.runOnUiThread(new CameraSwitchTask(activity, 1));
    }
}
