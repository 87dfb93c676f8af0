/* QuickBlox stand-in (QuickBlox is not served; its sign-in, chat and call services are not rebuilt): the capture size and frame rate. */
package com.quickblox.videochat.webrtc;

public class QBRTCMediaConfig {
    public enum VideoQuality {
        QBGA_VIDEO(320, 240),
        VGA_VIDEO(640, 480),
        HD_VIDEO(1280, 720);

        public final int width;
        public final int height;

        VideoQuality(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private static int videoWidth = VideoQuality.VGA_VIDEO.width;
    private static int videoHeight = VideoQuality.VGA_VIDEO.height;
    private static int videoFps = 30;

    public static int getVideoWidth() {
        return videoWidth;
    }

    public static void setVideoWidth(int width) {
        videoWidth = width;
    }

    public static int getVideoHeight() {
        return videoHeight;
    }

    public static void setVideoHeight(int height) {
        videoHeight = height;
    }

    public static int getVideoFps() {
        return videoFps;
    }
}
