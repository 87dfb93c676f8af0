/* QuickBlox stand-in (QuickBlox is not served; its sign-in, chat and call services are not rebuilt): a video track and the renderer its frames go to; no frame comes here. */
package com.quickblox.videochat.webrtc.view;

import org.webrtc.VideoRenderer;

public class QBRTCVideoTrack {
    private VideoRenderer renderer;

    public VideoRenderer getRenderer() {
        return renderer;
    }

    public void addRenderer(VideoRenderer renderer) {
        this.renderer = renderer;
    }

    public void removeRenderer(VideoRenderer renderer) {
        if (this.renderer == renderer) this.renderer = null;
    }
}
