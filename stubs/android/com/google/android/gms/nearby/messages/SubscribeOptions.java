/*
 * Stand-in for Nearby's SubscribeOptions (not served): the filter decides which sightings reach
 * the listener; the stand-in's radio is BLE only and its subscriptions don't expire.
 */
package com.google.android.gms.nearby.messages;

public class SubscribeOptions {
    private final MessageFilter filter;

    private SubscribeOptions(MessageFilter filter) {
        this.filter = filter;
    }

    MessageFilter getFilter() {
        return filter;
    }

    public static class Builder {
        private MessageFilter filter;

        public Builder setStrategy(Strategy strategy) {
            return this;
        }

        public Builder setCallback(SubscribeCallback callback) {
            return this;
        }

        public Builder setFilter(MessageFilter filter) {
            this.filter = filter;
            return this;
        }

        public SubscribeOptions build() {
            return new SubscribeOptions(filter);
        }
    }
}
