/* Stand-in for WebRTC's RendererCommon (not served). */
package org.webrtc;

public class RendererCommon {
    public enum ScalingType {
        SCALE_ASPECT_FILL
    }
}
