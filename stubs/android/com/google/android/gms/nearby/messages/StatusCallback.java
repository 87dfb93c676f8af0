/* Stand-in for Nearby's StatusCallback (not served). */
package com.google.android.gms.nearby.messages;

public abstract class StatusCallback {
    public void onPermissionChanged(boolean permissionGranted) {
    }
}
