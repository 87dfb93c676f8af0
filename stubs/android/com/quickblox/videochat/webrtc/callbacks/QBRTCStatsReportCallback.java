/* QuickBlox stand-in (QuickBlox is not served; its sign-in, chat and call services are not rebuilt). */
package com.quickblox.videochat.webrtc.callbacks;

import com.quickblox.videochat.webrtc.stats.QBRTCStatsReport;

public interface QBRTCStatsReportCallback {
    void onStatsReportUpdate(QBRTCStatsReport report, Integer userId);
}
