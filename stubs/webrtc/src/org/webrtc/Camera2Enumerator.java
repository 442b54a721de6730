// Part of the plain stand-in for org.webrtc (stubs/webrtc): lists one front camera, "front", whose
// capturer opens no camera and delivers no frames.
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator {
    private static final String FRONT = "front";

    public Camera2Enumerator(Context context) {}

    public String[] getDeviceNames() {
        return new String[] {FRONT};
    }

    public boolean isFrontFacing(String deviceName) {
        return FRONT.equals(deviceName);
    }

    /** A capturer for a listed camera, null for any other name. */
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return FRONT.equals(deviceName) ? new IdleCapturer() : null;
    }

    private static final class IdleCapturer implements CameraVideoCapturer {
        @Override
        public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {}

        @Override
        public void startCapture(int width, int height, int framerate) {}

        @Override
        public void stopCapture() {}

        @Override
        public void dispose() {}

        /** There is no other camera to switch to. */
        @Override
        public void switchCamera(CameraSwitchHandler switchEventsHandler) {
            if (switchEventsHandler != null) switchEventsHandler.onCameraSwitchError("No camera to switch to.");
        }
    }
}
