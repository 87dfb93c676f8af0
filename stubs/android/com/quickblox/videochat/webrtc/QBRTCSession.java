/*
 * QuickBlox stand-in (QuickBlox is not served; its sign-in, chat and call services are not rebuilt):
 * a call with its opponents. There is no network and no video: starting, accepting, rejecting
 * and hanging up reach the callbacks on the main looper a moment later, as a call would.
 */
package com.quickblox.videochat.webrtc;

import android.os.Handler;
import android.os.Looper;

import com.quickblox.videochat.webrtc.callbacks.QBRTCClientVideoTracksCallbacks;
import com.quickblox.videochat.webrtc.callbacks.QBRTCSessionConnectionCallbacks;
import com.quickblox.videochat.webrtc.callbacks.QBRTCSignalingCallback;
import com.quickblox.videochat.webrtc.callbacks.QBRTCStatsReportCallback;
import com.quickblox.videochat.webrtc.view.QBRTCVideoTrack;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class QBRTCSession {
    /**
     * Connecting and closing are reported after this fixed 100 ms, not after network events as in
     * a real call.
     */
    private static final long CONNECTION_MILLIS = 100;

    public enum QBRTCSessionState {
        QB_RTC_SESSION_NEW, QB_RTC_SESSION_ACTIVE, QB_RTC_SESSION_CLOSED
    }

    private final QBRTCClient client;
    private final List<Integer> opponents;
    private final QBMediaStreamManager mediaStreamManager = new QBMediaStreamManager();
    private final QBRTCVideoTrack localVideoTrack = new QBRTCVideoTrack();
    private final Set<QBRTCSessionConnectionCallbacks> connectionCallbacks = new CopyOnWriteArraySet<>();
    private final Set<QBRTCClientVideoTracksCallbacks> videoTrackCallbacks = new CopyOnWriteArraySet<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile QBRTCSessionState state = QBRTCSessionState.QB_RTC_SESSION_NEW;

    QBRTCSession(QBRTCClient client, List<Integer> opponents) {
        this.client = client;
        this.opponents = opponents;
    }

    public QBRTCSessionState getState() {
        return state;
    }

    public List<Integer> getOpponents() {
        return opponents;
    }

    public QBMediaStreamManager getMediaStreamManager() {
        return mediaStreamManager;
    }

    public void addSessionCallbacksListener(QBRTCSessionConnectionCallbacks callbacks) {
        connectionCallbacks.add(callbacks);
    }

    public void removeSessionCallbacksListener(QBRTCSessionConnectionCallbacks callbacks) {
        connectionCallbacks.remove(callbacks);
    }

    public void addVideoTrackCallbacksListener(QBRTCClientVideoTracksCallbacks callbacks) {
        videoTrackCallbacks.add(callbacks);
    }

    public void removeVideoTrackCallbacksListener(QBRTCClientVideoTracksCallbacks callbacks) {
        videoTrackCallbacks.remove(callbacks);
    }

    /** No signaling is sent here, so these callbacks are never called. */
    public void addSignalingCallback(QBRTCSignalingCallback callback) {
    }

    public void removeSignalingCallback(QBRTCSignalingCallback callback) {
    }

    /** No connection, so no statistics are reported. */
    public void addStatsReportCallback(QBRTCStatsReportCallback callback) {
    }

    public void removeStatsReportCallback(QBRTCStatsReportCallback callback) {
    }

    /** The local camera starts and the opponents are called; no opponent answers here. */
    public void startCall(Map<String, String> userInfo) {
        connect(false);
    }

    /** Gives the local track, then each opponent's track and connection. */
    public void acceptCall(Map<String, String> userInfo) {
        connect(true);
    }

    public void rejectCall(Map<String, String> userInfo) {
        close(false);
    }

    public void hangUp(Map<String, String> userInfo) {
        close(state == QBRTCSessionState.QB_RTC_SESSION_ACTIVE);
    }

    private void connect(final boolean answered) {
        state = QBRTCSessionState.QB_RTC_SESSION_ACTIVE;
        later(new Runnable() {
            @Override
            public void run() {
                for (QBRTCClientVideoTracksCallbacks callbacks : videoTrackCallbacks) {
                    callbacks.onLocalVideoTrackReceive(QBRTCSession.this, localVideoTrack);
                }
                // After startCall each opponent only gets onStartConnectToUser; after acceptCall
                // it first gets a fresh remote track, then onStartConnectToUser and
                // onConnectedToUser.
                for (Integer opponent : opponents) {
                    if (answered) {
                        QBRTCVideoTrack remoteVideoTrack = new QBRTCVideoTrack();
                        for (QBRTCClientVideoTracksCallbacks callbacks : videoTrackCallbacks) {
                            callbacks.onRemoteVideoTrackReceive(QBRTCSession.this, remoteVideoTrack, opponent);
                        }
                    }
                    for (QBRTCSessionConnectionCallbacks callbacks : connectionCallbacks) {
                        callbacks.onStartConnectToUser(QBRTCSession.this, opponent);
                        if (answered) callbacks.onConnectedToUser(QBRTCSession.this, opponent);
                    }
                }
            }
        });
    }

    private void later(Runnable callbacks) {
        mainHandler.postDelayed(callbacks, CONNECTION_MILLIS);
    }

    private void close(final boolean wasConnected) {
        // A second close, such as a reject followed by a hang-up, is ignored, so the client
        // reports the close only once.
        if (state == QBRTCSessionState.QB_RTC_SESSION_CLOSED) return;
        state = QBRTCSessionState.QB_RTC_SESSION_CLOSED;
        later(new Runnable() {
            @Override
            public void run() {
                // Only a hang-up from the ACTIVE state reports onConnectionClosedForUser; a reject
                // never does.
                if (wasConnected) {
                    for (Integer opponent : opponents) {
                        for (QBRTCSessionConnectionCallbacks callbacks : connectionCallbacks) {
                            callbacks.onConnectionClosedForUser(QBRTCSession.this, opponent);
                        }
                    }
                }
                client.sessionStartClose(QBRTCSession.this);
                client.sessionClosed(QBRTCSession.this);
            }
        });
    }
}
