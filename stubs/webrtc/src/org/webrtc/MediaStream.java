// Part of the plain stand-in for org.webrtc (stubs/webrtc): the stream type named in observer
// callbacks; the stand-in never creates one.
package org.webrtc;

public class MediaStream {
    private MediaStream() {}
}
