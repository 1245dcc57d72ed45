package es.selritia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import mdtstub.MdtServer;

/**
 * Base of the tests: one MDT stand-in per sandbox, set as the app's service address before Call
 * is loaded, and a wait that lets background work end while the main looper runs.
 */
public abstract class AppTest {

    protected static MdtServer server;

    static {
        server = MdtServer.start(0);
        System.setProperty("mdt.url", server.getUrl());
    }

    /** Runs the main looper until the condition holds, failing after 20 s. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
