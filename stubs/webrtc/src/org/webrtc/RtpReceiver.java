// Part of the plain stand-in for org.webrtc (stubs/webrtc): a track the remote side announced in its
// description.
package org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
