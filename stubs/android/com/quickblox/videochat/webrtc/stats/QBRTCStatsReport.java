/* QuickBlox stand-in (QuickBlox is not served; its sign-in, chat and call services are not rebuilt): the video packets sent and lost so far on a connection. */
package com.quickblox.videochat.webrtc.stats;

public class QBRTCStatsReport {
    private final String videoSendPacketsSent;
    private final String videoSendPacketsLost;

    public QBRTCStatsReport(String videoSendPacketsSent, String videoSendPacketsLost) {
        this.videoSendPacketsSent = videoSendPacketsSent;
        this.videoSendPacketsLost = videoSendPacketsLost;
    }

    public String getVideoSendPacketsSent() {
        return videoSendPacketsSent;
    }

    public String getVideoSendPacketsLost() {
        return videoSendPacketsLost;
    }
}
