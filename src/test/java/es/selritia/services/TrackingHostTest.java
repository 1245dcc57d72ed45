package es.selritia.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.List;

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
 * The host's part around MainActivity and TrackingService: the system creates the service the app
 * starts and hands its binder to the app's bindService; the GPS provider gets positions.
 */
public abstract class TrackingHostTest extends AppTest {

    protected static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION};
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    protected ActivityController<MainActivity> main;
    protected ServiceController<TrackingService> service;
    private long gpsTime = System.currentTimeMillis();

    /** The instance the system will create when the app starts TrackingService, bindable already. */
    private void nextService() {
        Intent intent = new Intent(app, TrackingService.class);
        service = Robolectric.buildService(TrackingService.class, intent);
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.get().onBind(intent));
    }

    private void createStartedService() {
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        service.create().startCommand(0, 1);
    }

    /** Logs in, opens the screen the app starts next and the service that screen starts. */
    protected void openMain(String plate, String driver) {
        Intent next = logIn(plate, driver);
        nextService();
        main = Robolectric.buildActivity(MainActivity.class, next).create();
        createStartedService();
        main.start().resume().visible();
    }

    /** The driver flips sw_availability; the system then ends or creates the service. */
    protected void setAvailable(boolean on) {
        if (on) nextService();
        ((Switch) main.get().findViewById(R.id.sw_availability)).setChecked(on);
        if (on) {
            createStartedService();
        } else {
            assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
            service.destroy();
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

    /** What reached the stand-in for a plate from index from on, without the times. */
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
        return n >= 0 && list.subList(n, list.size()).equals(java.util.Arrays.asList(tail));
    }
}
