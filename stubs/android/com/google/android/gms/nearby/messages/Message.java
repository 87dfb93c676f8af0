/* Stand-in for Nearby's Message (not served): content, namespace and type. */
package com.google.android.gms.nearby.messages;

/**
 * Holds a message's content, namespace and type with no checks, unlike Nearby's Message, which
 * rejects null or oversized content.
 */
public class Message {
    public static final String MESSAGE_TYPE_I_BEACON_ID = "__i_beacon_id";

    private final byte[] content;
    private final String namespace;
    private final String type;

    public Message(byte[] content, String namespace, String type) {
        this.content = content;
        this.namespace = namespace;
        this.type = type;
    }

    public byte[] getContent() {
        return content;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "Message{namespace=" + namespace + ", type=" + type + ", " + content.length + " bytes}";
    }
}
