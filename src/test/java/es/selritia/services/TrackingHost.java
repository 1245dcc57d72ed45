package es.selritia.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import es.selritia.AppTest;
import es.selritia.services.buffer.GestorDelBuffer;
import es.selritia.speedmdt.MainActivity;
import es.selritia.speedmdt.R;

/** The phone's part around TrackingService, shared by the tests of its events. */
abstract class TrackingHost extends AppTest {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected ActivityController<MainActivity> main;
    protected ServiceController<TrackingService> tracking;

    /** Logs in, opens the main screen and creates the TrackingService it starts, handing its binder over. */
    protected void startTracking() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION);
        main = Robolectric.buildActivity(MainActivity.class, logIn(PLATE, DRIVER)).create();
        tracking = createStarted(TrackingService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TrackingService.class), tracking.get().onBind(null));
        main.start().resume().visible();
        waitUntil(GestorDelBuffer::getEstaElBufferListoParaEmpezarARecibir);
        while (shadowOf(app).getNextStartedService() != null) ; // Robolectric lists the binds too
    }

    /** Waits for the app to start a service of the type (passing over binds), creates it, lets its binds connect, starts it. */
    protected <T extends Service> ServiceController<T> createStarted(Class<T> type) {
        Intent[] started = new Intent[1];
        waitUntil(() -> {
            while ((started[0] = shadowOf(app).getNextStartedService()) != null)
                if (type.getName().equals(started[0].getComponent().getClassName())) return true;
            return false;
        });
        ServiceController<T> service = Robolectric.buildService(type, started[0]).create();
        waitUntil(() -> true);
        return service.startCommand(0, 1);
    }

    /** The driver goes unavailable: the app stops the service, which sends the whole buffer. */
    protected void goUnavailable() {
        ((Switch) main.get().findViewById(R.id.sw_availability)).setChecked(false);
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        tracking.destroy();
    }

    /** The events the stand-in received for the vehicle after its first {@code from} records, once the last is {@code last}. */
    protected List<String> eventsSince(int from, String last) {
        List<String> events = new ArrayList<>();
        waitUntil(() -> {
            events.clear();
            for (String r : server.received(PLATE).subList(from, server.received(PLATE).size()))
                if (r.startsWith("event|")) events.add(r.substring(r.lastIndexOf('|') + 1));
            return !events.isEmpty() && events.get(events.size() - 1).equals(last);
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
