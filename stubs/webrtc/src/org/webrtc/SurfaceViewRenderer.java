// Part of the plain stand-in for org.webrtc (stubs/webrtc): the video view layouts inflate; a plain
// SurfaceView that renders nothing and only remembers its mirror setting.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private boolean mirror;

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {}

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void release() {}
}
