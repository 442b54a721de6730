// Part of the plain stand-in for org.webrtc (stubs/webrtc): the renderer callbacks type passed to
// SurfaceViewRenderer.init; nothing is rendered, so none are called.
package org.webrtc;

public class RendererCommon {
    public interface RendererEvents {
    }

    private RendererCommon() {}
}
