/* Stand-in for Nearby's MessagesOptions (not served): the stand-in's radio needs no permission. */
package com.google.android.gms.nearby.messages;

public class MessagesOptions {
    public static class Builder {
        public Builder setPermissions(int permissions) {
            return this;
        }

        public MessagesOptions build() {
            return new MessagesOptions();
        }
    }
}
