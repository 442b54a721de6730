// Part of the plain stand-in for org.webrtc (stubs/webrtc): where a capturer would hand its frames;
// the stand-in's capturer produces none.
package org.webrtc;

public interface CapturerObserver {
}
