/* Stand-in for WebRTC's CameraVideoCapturer (not served): the handlers that a capturer answers. */
package org.webrtc;

public interface CameraVideoCapturer {
    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    interface CameraEventsHandler {
        void onCameraError(String errorDescription);

        void onCameraFreezed(String errorDescription);

        void onCameraOpening(int cameraId);

        void onFirstFrameAvailable();

        void onCameraClosed();
    }
}
