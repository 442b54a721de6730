// Part of the plain stand-in for org.webrtc (stubs/webrtc): the source behind a local audio track;
// it captures nothing.
package org.webrtc;

public class AudioSource {
    AudioSource() {}

    public void dispose() {}
}
