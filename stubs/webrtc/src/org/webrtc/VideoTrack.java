// Part of the plain stand-in for org.webrtc (stubs/webrtc): a video track (local or received); sinks
// may be attached but never get a frame.
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
    VideoTrack(String id) {
        super(id);
    }

    public void addSink(VideoSink sink) {}
}
