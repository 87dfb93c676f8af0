/*
 * QuickBlox stand-in (QuickBlox is not served; its sign-in, chat and call services are not rebuilt):
 * the local media of a session: audio and video on or off and the camera in use. No camera or
 * microphone is opened here.
 */
package com.quickblox.videochat.webrtc;

import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.CameraVideoCapturer;

public class QBMediaStreamManager {
    private boolean audioEnabled = true;
    private boolean videoEnabled = true;
    private int currentCameraId = 0;

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    public void setAudioEnabled(boolean enabled) {
        audioEnabled = enabled;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public void setVideoEnabled(boolean enabled) {
        videoEnabled = enabled;
    }

    public int getCurrentCameraId() {
        return currentCameraId;
    }

    /** Changes between the device's two cameras. */
    public void switchCameraInput(CameraVideoCapturer.CameraSwitchHandler handler) {
        currentCameraId = (currentCameraId + 1) % CameraEnumerationAndroid.getDeviceNames().length;
        handler.onCameraSwitchDone(CameraEnumerationAndroid.getDeviceName(currentCameraId).contains("front"));
    }

    public void changeCaptureFormat(int width, int height, int framerate) {
    }

    public void stopVideoSource() {
    }
}
