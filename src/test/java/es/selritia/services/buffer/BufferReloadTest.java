package es.selritia.services.buffer;

import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import es.selritia.services.TrackingHost;

/**
 * The buffer's file is read by the first load of a process. This class instruments one more
 * package than the others, so Robolectric gives it a sandbox of its own: a fresh process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "es.selritia.services.buffer")
public class BufferReloadTest extends TrackingHost {

    @Test
    public void theFirstLoadReadsTheFileBeforeNewerItemsAndDeletesIt() throws Exception {
        assertFalse(GestorDelBuffer.getEstaElBufferListoParaEmpezarARecibir());
        String imei = "350000000000017";
        DateTime before = new DateTime(DateTimeZone.UTC).minusMinutes(5);
        File f = new File(app.getFilesDir(), "buffer");
        Files.write(f.toPath(), (new PosicionAEnviar(imei, PLATE, before, 40.4168, -3.7038, 36, 90, 12, 80, false).getTramaToSerialize()
                + "~" + new EventoAEnviar(imei, PLATE, before, "GPS OFF", false).getTramaToSerialize() + "~").getBytes());

        int from = server.received(PLATE).size();
        openMain(PLATE, DRIVER);
        waitUntil(() -> !f.exists() && endsWith(arrived(PLATE, from), "position|40.4168|-3.7038|36.0|90.0|12.0|80.0",
                "event|GPS OFF", "state|true", "event|DISPONIBLE", "event|TRACKING ON"));
        setAvailable(false);
    }
}
