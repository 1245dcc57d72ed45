/*
 * Drives activity recognition as Play services and the phone would: it sends a result through the
 * app's own PendingIntent, then runs by hand the service that delivery starts until it stops
 * itself. The first test tracks the still countdown as a new java.util.Timer thread and checks the
 * confidence at which being still starts it and moving stops it. The second test checks the events
 * the server receives for still transitions.
 */
package es.selritia.services;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ActivityRecognitionTest extends TrackingHost {

    /** As Play services: sends the result to the app's PendingIntent; as the phone: runs the service it starts. */
    private void deliver(PendingIntent target, String extra, Serializable result, Class<? extends Service> type) throws Exception {
        target.send(app, 0, new Intent().putExtra(extra, result));
        ServiceController<? extends Service> service = Robolectric.buildService(type, nextStart(type));
        service.get().onCreate(); // binds to TrackingService; the main thread connects it only after the start below
        service.get().onStartCommand(service.getIntent(), 0, 1);
        Thread.sleep(300); // its own thread handles the start meanwhile
        // The service stopping itself marks the end of its handling, and only then is it
        // destroyed.
        waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    private void recognise(int type, int confidence) throws Exception {
        // A single detected activity with the given confidence, and zero for both times.
        deliver(ActivityRecognitionClient.getActivityUpdatesIntent(), ActivityRecognitionResult.EXTRA_RESULT,
                new ActivityRecognitionResult(singletonList(new DetectedActivity(type, confidence)), 0, 0),
                ActivityRecognitionUpdateIntent.class);
    }

    /** The live timer threads (java.util.Timer's), where the still countdown runs. */
    private static Set<Thread> timers() {
        // java.util.Timer names its threads "Timer-" plus a number, so this also catches timers of
        // other code, and the test compares against a set taken beforehand.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith("Timer-") && t.isAlive()).collect(Collectors.toSet());
    }

    @Test
    public void stillStartsTheCountdownAndMovingStopsItAndRestartsLocationUpdates() throws Exception {
        openMain(PLATE, DRIVER, ALL);
        // Copied so that later comparisons are against the listeners registered at this moment.
        List<LocationListener> updates = new ArrayList<>(shadowOf(gps).getLocationUpdateListeners(LocationManager.GPS_PROVIDER));
        Set<Thread> before = timers();
        recognise(DetectedActivity.STILL, 64);
        // No new timer thread: 64% still stays below the threshold that 65% meets in the next
        // step.
        assertTrue("64% still is not enough", before.containsAll(timers()));
        recognise(DetectedActivity.STILL, 65);
        Set<Thread> countdown = timers();
        countdown.removeAll(before);
        assertEquals(1, countdown.size());
        recognise(DetectedActivity.IN_VEHICLE, 44);
        assertTrue("44% moving is not enough", countdown.iterator().next().isAlive());
        // Below 45% moving, the GPS listeners stay exactly as they were.
        assertEquals(updates, shadowOf(gps).getLocationUpdateListeners(LocationManager.GPS_PROVIDER));
        recognise(DetectedActivity.IN_VEHICLE, 45);
        waitUntil(() -> !countdown.iterator().next().isAlive());
        List<LocationListener> restarted = shadowOf(gps).getLocationUpdateListeners(LocationManager.GPS_PROVIDER);
        // At 45% the countdown thread ends and location updates are requested again, leaving one
        // listener that differs from the old list.
        assertEquals(1, restarted.size());
        assertNotEquals(updates, restarted);
    }

    @Test
    public void stillTransitionsBecomeEvents() throws Exception {
        // Taken before opening, so the check at the end starts from the events this test causes.
        int from = server.received(PLATE).size();
        openMain(PLATE, DRIVER, ALL);
        PendingIntent transitions = ActivityRecognitionClient.getTransitionUpdatesIntent();
        ActivityTransitionEvent enter = new ActivityTransitionEvent(DetectedActivity.STILL, ActivityTransition.ACTIVITY_TRANSITION_ENTER, 0);
        ActivityTransitionEvent exit = new ActivityTransitionEvent(DetectedActivity.STILL, ActivityTransition.ACTIVITY_TRANSITION_EXIT, 0);
        // the last transition of a batch decides
        deliver(transitions, ActivityTransitionResult.EXTRA_RESULT, new ActivityTransitionResult(asList(exit, enter)), TransitionIntentService.class);
        // A lone exit leaves the still state that the batch above entered.
        deliver(transitions, ActivityTransitionResult.EXTRA_RESULT, new ActivityTransitionResult(singletonList(exit)), TransitionIntentService.class);
        // Going unavailable gives the last two expected events.
        setAvailable(false);
        assertEventsEndWith(from, "DISPONIBLE", "TRACKING ON", "ESTÁ EN STILL", "NO ESTÁ EN STILL", "TRACKING OFF", "FUERA DE SERVICIO");
    }
}
