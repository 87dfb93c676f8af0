/* Stand-in for Nearby's Strategy (not served): only the BLE-only strategy is used. */
package com.google.android.gms.nearby.messages;

public class Strategy {
    public static final Strategy BLE_ONLY = new Strategy();

    private Strategy() {
    }
}
