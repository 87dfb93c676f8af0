/* Stand-in for Nearby's SubscribeCallback (not served). */
package com.google.android.gms.nearby.messages;

public abstract class SubscribeCallback {
    public void onExpired() {
    }
}
