// Part of the plain stand-in for org.webrtc (stubs/webrtc): the shared rendering context; nothing is
// rendered, so it holds no EGL state.
package org.webrtc;

public class EglBase {
    /** The handle renderers and codec factories share. */
    public static class Context {
        private Context() {}
    }

    private final Context context = new Context();

    private EglBase() {}

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }
}
