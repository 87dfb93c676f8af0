/* Stand-in for Nearby's MessageFilter (not served): iBeacon ids, a null major or minor takes any. */
package com.google.android.gms.nearby.messages;

import java.util.UUID;

public class MessageFilter {
    private final UUID proximityUuid;
    private final Short major;
    private final Short minor;

    private MessageFilter(UUID proximityUuid, Short major, Short minor) {
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
    }

    boolean matches(Message message) {
        if (!Message.MESSAGE_TYPE_I_BEACON_ID.equals(message.getType())) return false;
        IBeaconId id = IBeaconId.from(message);
        return id.getProximityUuid().equals(proximityUuid)
                && (major == null || (major & 0xFFFF) == id.getMajor())
                && (minor == null || (minor & 0xFFFF) == id.getMinor());
    }

    public static class Builder {
        private UUID proximityUuid;
        private Short major;
        private Short minor;

        /**
         * In this stub each call replaces the ids from an earlier call, whereas the Nearby builder
         * adds every included set to the filter.
         */
        public Builder includeIBeaconIds(UUID proximityUuid, Short major, Short minor) {
            this.proximityUuid = proximityUuid;
            this.major = major;
            this.minor = minor;
            return this;
        }

        public MessageFilter build() {
            return new MessageFilter(proximityUuid, major, minor);
        }
    }
}
