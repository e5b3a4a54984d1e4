// Stand-in for the fused location provider's LocationCallback (a device service of Google Play services).
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
