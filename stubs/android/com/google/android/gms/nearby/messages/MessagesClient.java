/*
 * Stand-in for Nearby's MessagesClient (not served). The subscriptions belong to the device's
 * Nearby service, so every client shares them; sighted hands a beacon sighting to each
 * subscription whose filter takes it.
 */
package com.google.android.gms.nearby.messages;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MessagesClient {
    private static final String TAG = "NearbyMessages";
    private static final Map<MessageListener, SubscribeOptions> subscriptions = new ConcurrentHashMap<>();

    public void registerStatusCallback(StatusCallback callback) {
        Log.i(TAG, "status callback registered");
    }

    public void subscribe(MessageListener listener, SubscribeOptions options) {
        subscriptions.put(listener, options);
    }

    public void unsubscribe(MessageListener listener) {
        subscriptions.remove(listener);
    }

    /** The radio's part: a message seen at the given distance. */
    public static void sighted(Message message, Distance distance) {
        for (Map.Entry<MessageListener, SubscribeOptions> subscription : subscriptions.entrySet()) {
            if (subscription.getValue().getFilter().matches(message)) {
                subscription.getKey().onDistanceChanged(message, distance);
            }
        }
    }
}
