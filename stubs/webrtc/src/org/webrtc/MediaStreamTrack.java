// Part of the plain stand-in for org.webrtc (stubs/webrtc): a named audio or video track that can
// be switched on and off; it carries no media.
package org.webrtc;

public class MediaStreamTrack {
    final String id;
    private volatile boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public void dispose() {}
}
