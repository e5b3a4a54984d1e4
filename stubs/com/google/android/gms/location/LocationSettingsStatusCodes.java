// Stand-in for the fused location provider's LocationSettingsStatusCodes (a device service of
// Google Play services).
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class LocationSettingsStatusCodes {
    /** The settings can be fixed by the user through the exception's resolution. */
    public static final int RESOLUTION_REQUIRED = CommonStatusCodes.RESOLUTION_REQUIRED;

    private LocationSettingsStatusCodes() {
    }
}
