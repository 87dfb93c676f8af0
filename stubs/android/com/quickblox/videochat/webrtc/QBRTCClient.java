/*
 * QuickBlox stand-in (QuickBlox is not served; its sign-in, chat and call services are not rebuilt):
 * the call client, which hands the sessions it receives and closes to its session callbacks.
 * There is no camera here, so the camera error handler is never called.
 */
package com.quickblox.videochat.webrtc;

import android.content.Context;

import com.quickblox.chat.QBWebRTCSignaling;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.webrtc.CameraVideoCapturer;

public class QBRTCClient {
    private static QBRTCClient instance;

    private final Set<QBRTCClientSessionCallbacks> sessionCallbacks = new CopyOnWriteArraySet<>();
    private volatile boolean processingCalls = false;

    public static synchronized QBRTCClient getInstance(Context context) {
        if (instance == null) instance = new QBRTCClient();
        return instance;
    }

    public void addSignaling(QBWebRTCSignaling signaling) {
    }

    public void addSessionCallbacksListener(QBRTCClientSessionCallbacks callbacks) {
        sessionCallbacks.add(callbacks);
    }

    public void removeSessionsCallbacksListener(QBRTCClientSessionCallbacks callbacks) {
        sessionCallbacks.remove(callbacks);
    }

    public void prepareToProcessCalls() {
        processingCalls = true;
    }

    public void stopProcessCalls() {
        processingCalls = false;
    }

    public void destroy() {
        sessionCallbacks.clear();
    }

    public void setCameraErrorHendler(CameraVideoCapturer.CameraEventsHandler handler) {
    }

    public QBRTCSession createNewSessionWithOpponents(List<Integer> opponents, QBRTCTypes.QBConferenceType type) {
        return new QBRTCSession(this, opponents);
    }

    /** An opponent's call arriving: a new session, handed on while calls are processed. */
    public QBRTCSession receiveCall(Integer callerId) {
        QBRTCSession session = new QBRTCSession(this, Collections.singletonList(callerId));
        if (processingCalls) {
            for (QBRTCClientSessionCallbacks callbacks : sessionCallbacks) {
                callbacks.onReceiveNewSession(session);
            }
        }
        return session;
    }

    void sessionStartClose(QBRTCSession session) {
        for (QBRTCClientSessionCallbacks callbacks : sessionCallbacks) {
            callbacks.onSessionStartClose(session);
        }
    }

    void sessionClosed(QBRTCSession session) {
        for (QBRTCClientSessionCallbacks callbacks : sessionCallbacks) {
            callbacks.onSessionClosed(session);
        }
    }
}
