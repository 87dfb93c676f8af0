/* QuickBlox stand-in (QuickBlox is not served; its sign-in, chat and call services are not rebuilt): with no connection there are no statistics to report. */
package com.quickblox.videochat.webrtc;

public class QBRTCConfig {
    public static void setStatsReportInterval(int seconds) {
    }
}
