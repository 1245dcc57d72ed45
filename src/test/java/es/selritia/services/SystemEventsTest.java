/*
 * Sends the system broadcasts the app's receivers handle and checks which events reach the server.
 * The first test runs boot, power, airplane mode, battery and GPS provider changes through a
 * logged-in, available driver, then goes unavailable. The second sends a shutdown, ends the
 * service as the system would, and boots again. A boot only starts the service after a login and
 * while the driver is available.
 */
package es.selritia.services;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemEventsTest extends TrackingHost {

    /** What the phone does when it has booted (the manifest's receiver gets it). */
    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitUntil(() -> true);
    }

    @Test
    public void systemBroadcastsBecomeEventsWhileLoggedInAndAvailable() {
        boot();
        assertNull("a boot before the login starts nothing", shadowOf(app).getNextStartedService());
        int from = server.received(PLATE).size();
        openMain(PLATE, DRIVER, ALL);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false));
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
        // GPS is listed twice, so its provider is switched off and then back on, giving GPS OFF
        // then GPS ON; the network provider's flip adds no event to the expected list.
        for (String provider : asList(LocationManager.GPS_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            shadowOf(gps).setProviderEnabled(provider, !gps.isProviderEnabled(provider));
            waitUntil(() -> true);
        }
        setAvailable(false);
        assertEventsEndWith(from, "DISPONIBLE", "TRACKING ON", "BATTERY_POWER_CONNECTED", "BATTERY_POWER_DISCONNECTED",
                "AIRPLANE MODE ON", "AIRPLANE MODE OFF", "LOW BATTERY", "BATTERY OK", "GPS OFF", "GPS ON",
                "TRACKING OFF", "FUERA DE SERVICIO");
        // After going unavailable, a boot must not start the service either, just as before the
        // login.
        boot();
        assertNull("a boot while unavailable starts nothing", shadowOf(app).getNextStartedService());
    }

    @Test
    public void shutdownStopsTrackingAndBootRestartsItWithItsEvent() {
        int from = server.received(PLATE).size();
        openMain(PLATE, DRIVER, ALL);
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        waitUntil(() -> true);
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        tracking.destroy();
        waitUntil(() -> true);
        // The app asked for this stop, so ending the service starts no rescue, unlike a service
        // the system kills on its own.
        assertNull("no rescue on a shutdown", shadowOf(app).getNextStartedService());
        runTracking(this::boot);
        assertEventsEndWith(from, "DISPONIBLE", "TRACKING ON", "SHUTDOWN", "BOOT");
    }
}
