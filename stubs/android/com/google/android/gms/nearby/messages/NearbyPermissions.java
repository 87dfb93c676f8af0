/* Stand-in for Nearby's NearbyPermissions (not served). */
package com.google.android.gms.nearby.messages;

public final class NearbyPermissions {
    public static final int BLE = 2;

    private NearbyPermissions() {
    }
}
