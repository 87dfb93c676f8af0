/*
 * Stand-in for Nearby's IBeaconId (not served): an iBeacon message's content is the 16-byte
 * proximity UUID, then the major and the minor, each two bytes, big-endian.
 */
package com.google.android.gms.nearby.messages;

import java.nio.ByteBuffer;
import java.util.UUID;

public class IBeaconId {
    private final UUID proximityUuid;
    private final int major;
    private final int minor;

    private IBeaconId(UUID proximityUuid, int major, int minor) {
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
    }

    public static IBeaconId from(Message message) {
        ByteBuffer content = ByteBuffer.wrap(message.getContent());
        UUID uuid = new UUID(content.getLong(), content.getLong());
        return new IBeaconId(uuid, content.getShort() & 0xFFFF, content.getShort() & 0xFFFF);
    }

    public UUID getProximityUuid() {
        return proximityUuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }
}
