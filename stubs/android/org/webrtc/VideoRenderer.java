/* Stand-in for the old WebRTC VideoRenderer (not served): the view that a track's frames go to. */
package org.webrtc;

public class VideoRenderer {
    private final SurfaceViewRenderer target;

    public VideoRenderer(SurfaceViewRenderer target) {
        this.target = target;
    }

    public SurfaceViewRenderer getTarget() {
        return target;
    }
}
