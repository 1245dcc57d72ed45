/*
 * Checks how TrackingService treats GPS fixes: which ones it buffers, how a buffered item counts
 * its attempts while the server refuses it, and that an ended service stops listening to the
 * buffer. Before each test the driver logs in with location permissions, and the test waits until
 * the opening state and events have reached the server and the buffer is empty. Later assertions
 * therefore see only what the test itself adds.
 */
package es.selritia.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import es.selritia.services.buffer.GestorDelBuffer;

@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest extends TrackingHost {

    /**
     * Fixed head of every buffered fix (type;imei;plate;); only the time and the values after it
     * change from fix to fix.
     */
    private static final String FIX = "101;350000000000017;1234ABC;";
    private int from;

    @Before
    public void openTracking() {
        from = server.received(PLATE).size();
        openMain(PLATE, DRIVER, LOCATION);
        waitUntil(() -> endsWith(arrived(PLATE, from), "state|true", "event|DISPONIBLE", "event|TRACKING ON") && buffer().isEmpty());
    }

    @Test
    public void fixesWithinTheAccuracyLimitAreBufferedAndSentInOneCall() {
        fix(40.4168, -3.7038, 20);
        fix(40.4170, -3.7040, 90);  // worse than the vehicle's 85 m
        assertEquals(1, buffer().size());
        assertTrue(buffer().get(0).startsWith(FIX) && buffer().get(0).endsWith(";40.4168;-3.7038;0.0;0.0;20.0;-1.0"));

        int sent = sends().size();
        setAvailable(false);
        waitUntil(() -> endsWith(arrived(PLATE, from), "position|40.4168|-3.7038|0.0|0.0|20.0|-1.0",
                "state|false", "event|TRACKING OFF", "event|FUERA DE SERVICIO") && buffer().isEmpty());
        // Going unavailable sends the position together with the new state and events in a single
        // setMDTData call, hence exactly one more send.
        assertEquals(sent + 1, sends().size());
    }

    @Test
    public void aRefusedItemCountsAnAttemptAtEachSendAndIsDroppedAfterThree() {
        fix(40.4168, -3.7038, 20);
        fix(40.4168, 190, 10);  // a fix the server refuses
        setAvailable(false);  // send 1
        // After the first send the accepted fix is gone and only the refused one remains, with one
        // failed attempt.
        waitUntil(() -> buffer().size() == 1 && buffer().get(0).endsWith(";40.4168;190.0;0.0;0.0;10.0;-1.0 tries=1"));
        setAvailable(true);   // send 2: the new service's first periodic send
        waitUntil(() -> buffer().size() == 1 && buffer().get(0).endsWith(" tries=2"));
        setAvailable(false);  // send 3
        // The third refusal drops the item, so the buffer empties and no record holding 190.0 ever
        // reached the server.
        waitUntil(() -> buffer().isEmpty());
        assertFalse(String.join(",", server.received(PLATE)).contains("|190.0|"));
    }

    @Test
    public void anEndedServiceNoLongerListensToTheBuffer() throws Exception {
        // Reflection reads the service's own listener and the manager's static subscriber list, so
        // the test can check that the listener is removed when the service ends.
        Field listener = TrackingService.class.getDeclaredField("receptorEventosDelGestorDelBuffer"),
                listeners = GestorDelBuffer.class.getDeclaredField("l_suscritos_eventos");
        listener.setAccessible(true);
        listeners.setAccessible(true);
        Object own = listener.get(tracking.get());
        assertTrue(((List<?>) listeners.get(null)).contains(own));
        setAvailable(false);
        assertFalse(((List<?>) listeners.get(null)).contains(own));
    }
}
