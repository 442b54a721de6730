// Part of the plain stand-in for org.webrtc (stubs/webrtc): the video decoder choice handed to the
// factory; the stand-in decodes nothing.
package org.webrtc;

public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
