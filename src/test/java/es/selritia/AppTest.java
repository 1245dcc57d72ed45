package es.selritia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

import mdtstub.MdtServer;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import es.selritia.mdtservices.Call;
import es.selritia.speedmdt.LoginActivity;
import es.selritia.speedmdt.R;

/**
 * Base of the tests: one MDT stand-in per sandbox, set as the app's service address before Call
 * is loaded, and a wait that lets background work end while the main looper runs.
 */
public abstract class AppTest {

    protected static MdtServer server;

    static {
        server = MdtServer.start(0);
        System.setProperty("mdt.url", server.getUrl());
        // Call reads the address when it is loaded: load it now, in this sandbox, so it is this server's.
        try {
            Class.forName(Call.class.getName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The host's part: the phone is on a network that reaches the internet. */
    @Before
    public void connectToTheInternet() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    /** A known vehicle of the stand-in's data (fleet 10, tracking on) and one of its drivers. */
    protected static final String PLATE = "1234ABC", DRIVER = "1111";

    /**
     * Logs in as a person would: opens the launcher screen, types plate and driver, presses the
     * button and waits for the screen that the app starts next.
     */
    protected static Intent logIn(String plate, String driver) {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtVehicle)).setText(plate);
        ((EditText) login.findViewById(R.id.txtDriver)).setText(driver);
        login.findViewById(R.id.btnLogin).performClick();
        ShadowActivity shadow = shadowOf(login);
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadow.getNextStartedActivity()) != null);
        return next[0];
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
