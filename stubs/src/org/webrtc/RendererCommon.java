// Stand-in for WebRTC's RendererCommon (see SurfaceViewRenderer): the renderers' scaling types and events.
package org.webrtc;

public class RendererCommon {
    public interface RendererEvents {
    }

    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL }
}
