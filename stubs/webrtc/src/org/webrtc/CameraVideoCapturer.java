// Part of the plain stand-in for org.webrtc (stubs/webrtc): a camera capturer that can switch
// cameras, with its callback types.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    /** Camera events; passed as null by the app and never called. */
    interface CameraEventsHandler {
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);
}
