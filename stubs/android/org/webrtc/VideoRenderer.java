/*
 * Stand-in for the old WebRTC VideoRenderer (not served): what a track's frames are drawn with,
 * into the given view. A renderer is not rebuilt: no frame comes here to be drawn.
 */
package org.webrtc;

public class VideoRenderer {
    public VideoRenderer(SurfaceViewRenderer target) {
    }
}
