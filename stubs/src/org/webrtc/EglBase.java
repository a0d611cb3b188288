// Stand-in for WebRTC's EglBase (the EGL context its renderers share): there is no GL rendering here, so the context is a plain token.
package org.webrtc;

public class EglBase {
    public interface Context {
    }

    private final Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
    }
}
