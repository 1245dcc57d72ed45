package es.selritia.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import es.selritia.AppTest;
import es.selritia.services.buffer.DatoAEnviar;
import es.selritia.services.buffer.GestorDelBuffer;
import es.selritia.speedmdt.MainActivity;
import es.selritia.speedmdt.R;

/**
 * The phone's part around MainActivity and TrackingService: the system runs the service the app
 * starts and hands its binder to the app's binds; the GPS provider gets positions.
 */
public abstract class TrackingHost extends AppTest {

    protected static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION},
            ALL = {LOCATION[0], LOCATION[1], Manifest.permission.ACTIVITY_RECOGNITION};
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    protected ActivityController<MainActivity> main;
    protected ServiceController<TrackingService> tracking;
    private long gpsTime = System.currentTimeMillis();

    /** The app's next start of a service of the type (passing over the binds Robolectric lists too), waited for if not made yet. */
    protected Intent nextStart(Class<?> type) {
        Intent[] started = new Intent[1];
        BooleanSupplier found = () -> {
            while ((started[0] = shadowOf(app).getNextStartedService()) != null)
                if (type.getName().equals(started[0].getComponent().getClassName())) return true;
            return false;
        };
        if (!found.getAsBoolean()) waitUntil(found);
        return started[0];
    }

    /**
     * The system's part when the app starts TrackingService by doing {@code appStarts}: the app's binds
     * get the new instance's binder (made with the instance) at once; after what the app does on its
     * main thread, the instance is created from the app's Intent and started, then binds connect.
     */
    protected void runTracking(Runnable appStarts) {
        tracking = Robolectric.buildService(TrackingService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackingService.class), tracking.get().onBind(null));
        appStarts.run();
        tracking.withIntent(nextStart(TrackingService.class)).create().startCommand(0, 1);
        while (shadowOf(app).getNextStartedService() != null) ; // the binds
    }

    /** The phone grants the permissions, the driver logs in and the screen the app starts next opens with its service. */
    protected void openMain(String plate, String driver, String... granted) {
        shadowOf(app).grantPermissions(granted);
        Intent next = logIn(plate, driver);
        runTracking(() -> main = Robolectric.buildActivity(MainActivity.class, next).create().start().resume());
        main.visible();
        waitUntil(GestorDelBuffer::getEstaElBufferListoParaEmpezarARecibir);
    }

    /** The driver flips sw_availability; the system then runs or ends the service. */
    protected void setAvailable(boolean on) {
        Switch available = main.get().findViewById(R.id.sw_availability);
        if (on) {
            runTracking(() -> available.setChecked(true));
        } else {
            available.setChecked(false);
            assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
            tracking.destroy();
        }
        waitUntil(() -> true);
    }

    /** A fix from the GPS provider, each one 40 s after the last (the request's interval is 30 s). */
    protected void fix(double lat, double lon, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        l.setTime(gpsTime += 40000);
        l.setElapsedRealtimeNanos(gpsTime * 1000000L);
        shadowOf(gps).simulateLocation(l);
        waitUntil(() -> true);
    }

    /** The buffer's items as the app sends them (type;imei;plate;millis;...). */
    protected static List<String> buffer() {
        List<String> out = new ArrayList<>();
        List<DatoAEnviar> b = GestorDelBuffer.getBuffer();
        synchronized (b) {
            for (DatoAEnviar d : b) out.add(d.getTramaToWs() + (d.getNumIntentosEnvio() > 0 ? " tries=" + d.getNumIntentosEnvio() : ""));
        }
        return out;
    }

    /** What reached the stand-in for a plate from its record from on, without the times (type|...). */
    protected static List<String> arrived(String plate, int from) {
        List<String> out = new ArrayList<>();
        for (String r : server.received(plate).subList(from, server.received(plate).size())) out.add(r.replaceFirst("\\|[^|]*", ""));
        return out;
    }

    /** The stand-in's log lines of setMDTData. */
    protected static List<String> sends() {
        List<String> out = new ArrayList<>();
        for (String l : server.log()) if (l.startsWith("MDT setMDTData")) out.add(l);
        return out;
    }

    protected static boolean endsWith(List<String> list, String... tail) {
        int n = list.size() - tail.length;
        return n >= 0 && list.subList(n, list.size()).equals(Arrays.asList(tail));
    }

    /** The events that reached the stand-in for PLATE from its record from on, once the last is {@code last}. */
    protected List<String> eventsSince(int from, String last) {
        List<String> events = new ArrayList<>();
        waitUntil(() -> {
            events.clear();
            for (String r : arrived(PLATE, from)) if (r.startsWith("event|")) events.add(r.substring(6));
            return endsWith(events, last);
        });
        return events;
    }

    /**
     * Checks that the last events the stand-in received end with these. Earlier ones may hold what a
     * send still in flight, or an earlier test, left unsent in the app's static buffer and sent again.
     */
    protected void assertEventsEndWith(int from, String... expected) {
        List<String> events = eventsSince(from, expected[expected.length - 1]);
        assertEquals(Arrays.asList(expected), events.subList(Math.max(0, events.size() - expected.length), events.size()));
    }
}
