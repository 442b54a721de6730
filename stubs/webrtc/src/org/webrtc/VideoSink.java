// Part of the plain stand-in for org.webrtc (stubs/webrtc): something a video track can be shown
// in; no frames are ever delivered.
package org.webrtc;

public interface VideoSink {
}
