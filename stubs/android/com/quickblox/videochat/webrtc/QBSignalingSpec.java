/* QuickBlox stand-in (QuickBlox is not served; its sign-in, chat and call services are not rebuilt): no signaling packet is sent here. */
package com.quickblox.videochat.webrtc;

public class QBSignalingSpec {
    public enum QBSignalCMD {
    }
}
