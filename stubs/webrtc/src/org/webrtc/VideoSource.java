// Part of the plain stand-in for org.webrtc (stubs/webrtc): the source behind a local video track,
// with the observer a capturer feeds; nothing is captured.
package org.webrtc;

public class VideoSource {
    private final CapturerObserver capturerObserver = new CapturerObserver() {};

    VideoSource() {}

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void dispose() {}
}
