// Part of the plain stand-in for org.webrtc (stubs/webrtc): the video encoder choice handed to the
// factory; the stand-in encodes nothing.
package org.webrtc;

public class DefaultVideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder,
            boolean enableH264HighProfile) {
    }
}
