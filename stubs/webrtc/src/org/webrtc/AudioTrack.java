// Part of the plain stand-in for org.webrtc (stubs/webrtc): an audio track (local or received); no
// sound passes through it.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
