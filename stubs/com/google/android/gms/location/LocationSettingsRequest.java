// Stand-in for the fused location provider's LocationSettingsRequest (a device service of Google
// Play services). The stand-in's check looks at the GPS provider alone, whatever the requests.
package com.google.android.gms.location;

public final class LocationSettingsRequest {
    private LocationSettingsRequest() {
    }

    public static final class Builder {
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
