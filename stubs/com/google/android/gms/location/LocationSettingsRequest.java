// Stand-in for Google Play services' com.google.android.gms.location.LocationSettingsRequest (Play
// services is a client of the Play services app and Google's back end, which don't run here).
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocationSettingsRequest {

    private final List<LocationRequest> requests;

    private LocationSettingsRequest(List<LocationRequest> requests) {
        this.requests = Collections.unmodifiableList(new ArrayList<LocationRequest>(requests));
    }

    public List<LocationRequest> getLocationRequests() {
        return requests;
    }

    public static final class Builder {
        private final List<LocationRequest> requests = new ArrayList<LocationRequest>();

        public Builder addLocationRequest(LocationRequest request) {
            requests.add(request);
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(requests);
        }
    }
}
