// Part of the plain stand-in for org.webrtc (stubs/webrtc): the capture surface handed to a
// capturer; nothing is drawn into it.
package org.webrtc;

public class SurfaceTextureHelper {
    private SurfaceTextureHelper() {}

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {}
}
