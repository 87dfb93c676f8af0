/*
 * Stand-in for the WebRTC build that QuickBlox bundles (not served; the served WebRTC lacks
 * getDeviceName(int)): a device with one front and one back camera, no camera behind them.
 */
package org.webrtc;

public class CameraEnumerationAndroid {
    private static final String[] DEVICE_NAMES = {
            "Camera 0, Facing front, Orientation 270",
            "Camera 1, Facing back, Orientation 90"
    };

    public static String[] getDeviceNames() {
        return DEVICE_NAMES.clone();
    }

    public static String getDeviceName(int index) {
        return index >= 0 && index < DEVICE_NAMES.length ? DEVICE_NAMES[index] : null;
    }
}
