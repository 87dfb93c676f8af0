/*
 * Stand-in for Google Play services Nearby (not served): Nearby Messages is a service over the
 * device's Bluetooth radio, so here a MessagesClient only keeps the subscriptions, and
 * MessagesClient.sighted stands for the radio that reports a beacon to them.
 */
package com.google.android.gms.nearby;

import android.app.Activity;

import com.google.android.gms.nearby.messages.MessagesClient;
import com.google.android.gms.nearby.messages.MessagesOptions;

public final class Nearby {
    private Nearby() {
    }

    public static MessagesClient getMessagesClient(Activity activity, MessagesOptions options) {
        return new MessagesClient();
    }
}
