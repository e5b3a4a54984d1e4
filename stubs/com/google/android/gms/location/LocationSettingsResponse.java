// Stand-in for the fused location provider's LocationSettingsResponse (a device service of Google
// Play services): the answer of a settings check that passed.
package com.google.android.gms.location;

public final class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
