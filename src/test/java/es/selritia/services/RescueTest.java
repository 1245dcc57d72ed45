package es.selritia.services;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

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
        startTracking();
        tracking.destroy();
        createStarted(TrackingService.class);
        String rescued = "RescueTrackingServicesWorker.doWork() ejecutado con estado previo de available = true";
        assertEquals(asList("DISPONIBLE", "TRACKING ON", "onDestroy()", rescued), eventsSince(from, rescued));
    }
}
