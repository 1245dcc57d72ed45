/*
 * Robolectric tests that walk the login screen, the main screen, logout and the SOS button against
 * the MdtServer held by the shared test base, checking three things after each step: the session a
 * fresh SessionManager reads, the texts and dialogs on screen, and the server's log of calls and
 * logged drivers. Most tests begin with the inherited logIn, which returns the intent for the next
 * screen, and build that screen from it. Work the app does off the main thread is awaited with
 * waitUntil, which polls until a new dialog or started activity shows up. One test stops the
 * shared server and restarts it on the same port in a finally block, so the tests after it still
 * reach it.
 */
package es.selritia.speedmdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mdtstub.MdtServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import es.selritia.AppTest;
import es.selritia.mdtservices.Call;
import es.selritia.services.TrackingService;
import es.selritia.services.buffer.DatoAEnviar;
import es.selritia.services.buffer.EventoAEnviar;
import es.selritia.services.buffer.GestorDelBuffer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {

    /**
     * Taken from Robolectric for each test instance; the tests use it to read preferences, grant
     * permissions and inspect started and stopped services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void loginStoresTheSessionAndOpensTheMainScreen() {
        // The intent the login screen started; only its target class is checked before it is used
        // to build the main screen.
        Intent next = logIn(PLATE, DRIVER);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // A new SessionManager, not one held by a screen, so the check relies only on what the
        // login left in the application.
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        assertTrue(session.isLoggedIn());
        // setup runs the activity through create, start and resume, so the vehicle and driver
        // labels are already filled when they are read.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("Furgoneta 1", ((TextView) main.findViewById(R.id.tv_vehicle)).getText().toString());
        assertEquals("Ana García", ((TextView) main.findViewById(R.id.tv_driver)).getText().toString());
    }

    /** A refused tracking status query answers the summary alone: the status is null, not an error. */
    @Test
    public void trackingStatusOfAnUnknownDeviceIsNull() throws Exception {
        assertNull(Call.wsGetTrackingStatus("000000000000000"));
    }

    /** The other vehicle: its GPS configuration, fleet and tracking flag differ from the defaults. */
    @Test
    public void loginStoresTheVehicleConfigurationAndRegistersThePushId() {
        // Logs in with the second vehicle and its driver; every value below is what the server
        // returned for that vehicle at login and the session kept.
        logIn("5678DEF", "2222");
        SessionManager s = new SessionManager(app);
        assertEquals("5678DEF", s.getVehicleLogin());
        assertEquals("350000000000025", s.getDeviceIMEI());
        assertNotNull(s.getCredentialsKey());
        assertEquals(652, s.getFleetId());
        assertFalse(s.getHayQueHacerTracking());
        assertTrue(s.getAvailableStatus());
        assertEquals(60000L, s.getInterval_gps());
        assertEquals(50000L, s.getFastest_interval_gps());
        assertEquals(300000L, s.getTimerEnviosWsPeriodo());
        assertEquals(50, s.getAccurarcyGPS());
        // Texts and their indexes are stored as parallel pipe-joined strings: the first text pairs
        // with index 1, the second with 2, and so on.
        assertEquals("Cliente ausente|Dirección incorrecta|Mercancía dañada|Retraso por tráfico", s.getPredefinedMessages());
        assertEquals("1|2|3|4", s.getPredefinedMessagesIndexes());
        // The server side of the same login: the plate now maps to this driver, and the push id it
        // received equals the registration id FCMManager gives locally.
        assertEquals("2222", server.loggedDriver("5678DEF"));
        assertEquals(new FCMManager(app).getRegistrationId(), server.pushId("5678DEF"));
    }

    /** Empty fields, a wrong driver and a vehicle with no device registered each show their dialog. */
    @Test
    public void failedLoginsShowTheirDialogs() {
        // One login screen serves all three attempts, so after each failure the button must be
        // enabled again for the next one to be pressed.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A driver field holding only a space counts as empty and gets the no-login message, not
        // the wrong-login one.
        assertEquals(login.getString(R.string.MsgErr_NoLogin), press(login, PLATE, " "));
        assertEquals(login.getString(R.string.MsgErr_WrongLogin), press(login, PLATE, "9999"));
        assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
        // No IMEI found for the plate: the app goes on without one and the server refuses the device.
        assertEquals(login.getString(R.string.login_err01), press(login, "9012GHI", DRIVER));
        assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
        // After the three failures no session is stored and no other screen was started.
        assertFalse(new SessionManager(app).isLoggedIn());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void logoutStopsTrackingEndsTheSessionAndReturnsToLogin() {
        // Granted before login so that MainActivity, when it comes up, is expected to start
        // TrackingService.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION);
        Intent next = logIn(PLATE, DRIVER);
        // The service is built here and its binder registered for bindService, so a bind to
        // TrackingService from the main screen reaches this instance.
        TrackingService service = Robolectric.buildService(TrackingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackingService.class), service.onBind(null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // getNextStartedService removes the recorded start, so this checks the first service
        // started since the test began.
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Runs the work posted to the main looper, after which at least one notification must have
        // been posted.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertFalse(shadowOf(nm).getAllNotifications().isEmpty());

        shadowOf(main).clickMenuItem(R.id.action_logout);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.Msg_Logout_Text), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A one-element array lets the lambda below keep the intent it found, since a lambda
        // cannot assign a local variable.
        Intent[] started = new Intent[1];
        // Each getNextStartedActivity call removes one recorded start, so any activity other than
        // LoginActivity started before it is passed over while polling.
        waitUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null
                && started[0].getComponent() != null && started[0].getComponent().getClassName().equals(LoginActivity.class.getName()));

        // Logout must have stopped the tracking service and cleared every notification posted
        // while it ran.
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertFalse(new SessionManager(app).isLoggedIn());
        // The server's log line for the logout call; the regular expression lets anything stand
        // between the driver and the word logout.
        assertTrue(server.log().stream().anyMatch(l -> l.matches("MDT LoginLogoutDriverAndVehicle plate=1234ABC driver=1111 .* logout -> Success")));
        assertNull(server.loggedDriver(PLATE));
        List<String> events = new ArrayList<>();
        // Both buffers are read, main buffer first and then pre-buffer, each through a copy so the
        // loop does not walk the live lists.
        for (List<DatoAEnviar> list : List.of(GestorDelBuffer.getBuffer(), GestorDelBuffer.getPreBuffer()))
            for (DatoAEnviar d : new ArrayList<>(list)) if (d instanceof EventoAEnviar) events.add(((EventoAEnviar) d).getEventType());
        // The last two events, in that order, must be tracking off then out of service; earlier
        // events may come from the login. Fewer than two events makes subList throw, which fails
        // the test too.
        assertEquals(List.of("TRACKING OFF", "FUERA DE SERVICIO"), events.subList(events.size() - 2, events.size()));

        // The login screen opens again with the last plate filled in.
        Activity login = Robolectric.buildActivity(LoginActivity.class, started[0]).setup().get();
        assertEquals(PLATE, ((EditText) login.findViewById(R.id.txtVehicle)).getText().toString());
    }

    @Test
    public void sosSendsTheMessageAndShowsTheTelephoneDialog() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, logIn(PLATE, DRIVER)).setup().get();
        // The dialog shown after a sent SOS holds the telephone view.
        AlertDialog sent = askSos(main);
        assertNotNull(sent.findViewById(R.id.textview_telephone));
        String text = main.getString(R.string.sos_body_title);
        // The SOS goes out as an ordinary message whose text begins with the SOS body title, and
        // the server must have answered it with success.
        assertTrue(server.log().stream().anyMatch(l -> l.startsWith("MDT setMessage plate=1234ABC driver=1111 text=" + text) && l.endsWith("-> Success")));
    }

    @Test
    public void sosThatCannotBeSentShowsTheFaultReason() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, logIn(PLATE, DRIVER)).setup().get();
        // The port is kept so the restarted server listens where the app was configured to call.
        int port = server.getPort();
        server.stop();
        try {
            // With the server down the call cannot connect, and the dialog shows the input-output
            // error text.
            AlertDialog failed = askSos(main);
            assertEquals(main.getString(R.string.MsgErr_IOExcepcion), shadowOf(failed).getMessage().toString());
        } finally {
            server = MdtServer.start(port);
        }
    }

    /** Presses the SOS button, answers yes and returns the dialog that follows. */
    private static AlertDialog askSos(MainActivity main) {
        ArrayList<View> found = new ArrayList<>();
        // The SOS button is found by its visible text, and the first match is pressed.
        main.getWindow().getDecorView().findViewsWithText(found, main.getString(R.string.main_sos), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until a dialog other than the confirmation is the latest, that is, the answer to
        // the SOS.
        waitUntil(() -> ShadowDialog.getLatestDialog() != confirm);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types plate and driver, presses the login button and returns the message of the dialog shown. */
    private static String press(Activity login, String plate, String driver) {
        // The latest dialog before pressing is kept so the wait below needs a new one; otherwise
        // the previous attempt's dialog would end it at once.
        Dialog before = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.txtVehicle)).setText(plate);
        ((EditText) login.findViewById(R.id.txtDriver)).setText(driver);
        login.findViewById(R.id.btnLogin).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != before);
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }
}
