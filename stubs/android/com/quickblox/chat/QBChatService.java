/*
 * QuickBlox stand-in (QuickBlox is not served; its sign-in, chat and call services are not rebuilt):
 * the chat connection of the signed-in user, kept in this process.
 */
package com.quickblox.chat;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.server.Performer;
import com.quickblox.users.model.QBUser;

import org.jivesoftware.smack.SmackException;

public class QBChatService {
    private static final QBChatService instance = new QBChatService();

    private final QBSystemMessagesManager systemMessagesManager = new QBSystemMessagesManager(this);
    private final QBVideoChatWebRTCSignalingManager videoChatSignalingManager = new QBVideoChatWebRTCSignalingManager();
    private volatile QBUser user;

    public static QBChatService getInstance() {
        return instance;
    }

    /**
     * In this stub login contacts no server and checks no credentials: it always succeeds and only
     * records the user, unlike QuickBlox, which connects to its chat server.
     */
    public void login(final QBUser user, QBEntityCallback<QBUser> callback) {
        new Performer<>(new Performer.Task<QBUser>() {
            @Override
            public QBUser run() {
                QBChatService.this.user = user;
                return user;
            }
        }).performAsync(callback);
    }

    public boolean isLoggedIn() {
        return user != null;
    }

    public void logout() throws SmackException.NotConnectedException {
        if (user == null) throw new SmackException.NotConnectedException();
        user = null;
    }

    public QBSystemMessagesManager getSystemMessagesManager() {
        return systemMessagesManager;
    }

    public QBVideoChatWebRTCSignalingManager getVideoChatWebRTCSignalingManager() {
        return videoChatSignalingManager;
    }
}
