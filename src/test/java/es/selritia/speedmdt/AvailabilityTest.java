/*
 * Flips the main screen's availability switch and checks the state and events that reach the
 * server and whether GPS updates run. In the first test, going available again only asks for
 * location permission. GPS updates start once the driver's grant is passed to
 * onRequestPermissionsResult, and going unavailable removes them. The second test uses a vehicle
 * without tracking, which sends only state and availability events and never starts GPS.
 */
package es.selritia.speedmdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import es.selritia.services.TrackingHost;

@RunWith(RobolectricTestRunner.class)
public class AvailabilityTest extends TrackingHost {

    @Test
    public void switchingOffAndOnQueuesStateAndEventsAndStopsOrStartsTracking() {
        int from = server.received(PLATE).size();
        // No permissions are granted here, so the service cannot request location updates yet.
        openMain(PLATE, DRIVER);
        waitUntil(() -> endsWith(arrived(PLATE, from), "state|true", "event|DISPONIBLE", "event|TRACKING ON"));

        setAvailable(false);
        waitUntil(() -> endsWith(arrived(PLATE, from), "state|false", "event|TRACKING OFF", "event|FUERA DE SERVICIO"));

        setAvailable(true);
        waitUntil(() -> endsWith(arrived(PLATE, from), "state|false", "event|TRACKING OFF", "event|FUERA DE SERVICIO",
                "state|true", "event|DISPONIBLE", "event|TRACKING ON"));
        // Location updates wait for the driver's answer to the permission request.
        assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());
        PermissionsRequest asked = shadowOf(main.get()).getLastRequestedPermission();
        assertTrue(java.util.Arrays.asList(asked.requestedPermissions).containsAll(java.util.Arrays.asList(LOCATION)));
        shadowOf(app).grantPermissions(LOCATION);
        // Both results are PERMISSION_GRANTED, matching the two LOCATION permissions just granted
        // to the app.
        main.get().onRequestPermissionsResult(asked.requestCode, LOCATION, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(1, shadowOf(gps).getLocationUpdateListeners().size());

        setAvailable(false);
        assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void withoutTrackingNoTrackingEventIsQueuedNorGpsStarted() {
        String plate = "5678DEF";
        int from = server.received(plate).size();
        openMain(plate, "2222", LOCATION);
        waitUntil(() -> endsWith(arrived(plate, from), "state|true", "event|DISPONIBLE"));
        assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());

        setAvailable(false);
        // No TRACKING OFF comes between the state and FUERA DE SERVICIO, since tracking was never
        // on for this vehicle.
        waitUntil(() -> endsWith(arrived(plate, from), "state|true", "event|DISPONIBLE", "state|false", "event|FUERA DE SERVICIO"));
    }
}
