// Part of the plain stand-in for org.webrtc (stubs/webrtc): the data channel type named in observer
// callbacks; the stand-in never opens one.
package org.webrtc;

public class DataChannel {
    private DataChannel() {}
}
