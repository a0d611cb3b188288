// Stand-in for WebRTC's SurfaceViewRenderer (a GL renderer of video frames; WebRTC's Android library can't load on this
// JVM): a plain SurfaceView. No frame ever arrives (see VideoTrack), so nothing is drawn and scaling and mirroring are not kept.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    public void setMirror(boolean mirror) {
    }

    public void release() {
    }
}
