/* QuickBlox stand-in (QuickBlox is not served; its sign-in, chat and call services are not rebuilt): a message's body, recipient, date and properties. */
package com.quickblox.chat.model;

import java.util.HashMap;
import java.util.Map;

public class QBChatMessage {
    private String body;
    private Integer recipientId;
    private long dateSent;
    private final Map<String, Object> properties = new HashMap<>();

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Integer getRecipientId() {
        return recipientId;
    }

    public void setRecipientId(Integer recipientId) {
        this.recipientId = recipientId;
    }

    public void setDateSent(long dateSent) {
        this.dateSent = dateSent;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }
}
