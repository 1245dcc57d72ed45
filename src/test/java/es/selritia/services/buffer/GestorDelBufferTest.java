/*
 * Checks that while there is no network the buffer's items are written to the private file
 * "buffer" instead of being sent. Each later send attempt adds to that file without calling the
 * server. Once the network is back, one send empties both the buffer and the file. file() reads
 * the frame types in that file so the test can follow it step by step.
 */
package es.selritia.services.buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import es.selritia.services.TrackingHost;

@RunWith(RobolectricTestRunner.class)
public class GestorDelBufferTest extends TrackingHost {

    /** The type of each frame in the private file "buffer" (empty when there is no file). */
    static List<String> file(File f) {
        List<String> types = new ArrayList<>();
        try {
            // Frames are split on ~ and each starts with its three-character type. A missing file
            // gives an empty list; a read failure gives null, which never equals an expected list,
            // so waitUntil keeps waiting.
            if (f.exists()) for (String frame : new String(Files.readAllBytes(f.toPath())).split("~")) types.add(frame.substring(0, 3));
        } catch (Exception e) {
            return null;
        }
        return types;
    }

    @Test
    public void withoutConnectionTheBufferIsKeptInTheFileUntilTheNextSend() {
        int from = server.received(PLATE).size();
        openMain(PLATE, DRIVER, LOCATION);
        waitUntil(() -> endsWith(arrived(PLATE, from), "event|TRACKING ON") && buffer().isEmpty());
        fix(40.4168, -3.7038, 20);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network makes the app see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        int sent = sends().size();
        File f = new File(app.getFilesDir(), "buffer");
        setAvailable(false);  // the service ends
        waitUntil(() -> List.of("101", "103", "102", "102").equals(file(f)));
        setAvailable(true);   // the new service's first periodic send
        // The new service's frames are appended after the first four, giving seven in all.
        waitUntil(() -> List.of("101", "103", "102", "102", "103", "102", "102").equals(file(f)));
        assertEquals(sent, sends().size());

        shadowOf(cm).setActiveNetworkInfo(network);
        setAvailable(false);
        waitUntil(() -> buffer().isEmpty() && !f.exists());
        assertEquals(sent + 1, sends().size());
        assertTrue(endsWith(arrived(PLATE, from), "position|40.4168|-3.7038|0.0|0.0|20.0|-1.0", "state|false", "event|TRACKING OFF",
                "event|FUERA DE SERVICIO", "state|true", "event|DISPONIBLE", "event|TRACKING ON", "state|false", "event|TRACKING OFF",
                "event|FUERA DE SERVICIO"));
    }
}
