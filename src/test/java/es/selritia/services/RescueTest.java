/*
 * Checks that a tracking service the system ends on its own, with no stop from the app, is started
 * again by the rescue worker, and that the worker's log event reaches the server after the
 * service's onDestroy() event.
 */
package es.selritia.services;

import static org.junit.Assert.assertTrue;

import androidx.startup.InitializationProvider;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RescueTest extends TrackingHost {

    @Test
    public void trackingStoppedByTheSystemIsRestartedByTheRescueWorker() {
        if (!WorkManager.isInitialized()) // the phone installs the manifest's provider once per process
            Robolectric.setupContentProvider(InitializationProvider.class, "es.selritia.speedmdt.asgdriver.androidx-startup");
        int from = server.received(PLATE).size();
        openMain(PLATE, DRIVER, ALL);
        // Destroying the controller directly, with no stop from the app, is how the system killing
        // the service is modelled here.
        tracking.destroy();
        runTracking(() -> {}); // the rescue worker starts it
        String rescued = "RescueTrackingServicesWorker.doWork() ejecutado con estado previo de available = true";
        assertTrue(eventsSince(from, rescued).contains("onDestroy()"));
    }
}
