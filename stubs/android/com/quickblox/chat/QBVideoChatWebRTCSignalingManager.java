/*
 * QuickBlox stand-in (QuickBlox is not served; its sign-in, chat and call services are not rebuilt):
 * with no network there is no remote peer, so no signaling is ever created for the listeners.
 */
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBVideoChatSignalingManagerListener;

public class QBVideoChatWebRTCSignalingManager {
    public void addSignalingManagerListener(QBVideoChatSignalingManagerListener listener) {
    }

    public void removeSignalingManagerListener(QBVideoChatSignalingManagerListener listener) {
    }
}
