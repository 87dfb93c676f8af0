/*
 * QuickBlox stand-in (QuickBlox is not served; its sign-in, chat and call services are not rebuilt):
 * a system message sent while logged in reaches the listeners, as the chat server would hand it
 * to the recipient's devices.
 */
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBSystemMessageListener;
import com.quickblox.chat.model.QBChatMessage;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.SmackException;

public class QBSystemMessagesManager {
    private final QBChatService chatService;
    private final Set<QBSystemMessageListener> listeners = new CopyOnWriteArraySet<>();

    QBSystemMessagesManager(QBChatService chatService) {
        this.chatService = chatService;
    }

    public void addSystemMessageListener(QBSystemMessageListener listener) {
        listeners.add(listener);
    }

    public void sendSystemMessage(QBChatMessage message) throws SmackException.NotConnectedException {
        if (!chatService.isLoggedIn()) throw new SmackException.NotConnectedException();
        for (QBSystemMessageListener listener : listeners) {
            listener.processMessage(message);
        }
    }
}
