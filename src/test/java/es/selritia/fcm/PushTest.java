/*
 * Checks what the app does with each push by building CustomFirebaseMessagingService and handing
 * it a RemoteMessage directly, then reading the outcome from the shadowed NotificationManager by
 * id and from the server's request log. Service events become notifications in one group, and
 * other types become message notifications in another. When a screen of the matching kind is open,
 * it reloads instead of notifying. Data without a type or a text posts nothing.
 */
package es.selritia.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import es.selritia.AppTest;
import es.selritia.speedmdt.MainActivity;
import es.selritia.speedmdt.MessagesActivity;
import es.selritia.speedmdt.ServicesActivity;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTest {

    private final NotificationManager nm = (NotificationManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

    /** The push service's part: it creates the app's service and hands it the message. */
    private static void push(Map<String, String> data, String title, String body) {
        Robolectric.buildService(CustomFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(data, title, body));
    }

    private static Map<String, String> data(String tipus, String missatge) {
        Map<String, String> m = new HashMap<>();
        // A null argument leaves its key out of the map, which is how a test sends data without
        // Tipus or Missatge.
        if (tipus != null) m.put("Tipus", tipus);
        if (missatge != null) m.put("Missatge", missatge);
        return m;
    }

    /** Logs in and opens the main screen, which creates the notification channel. */
    private static void openMainScreen() {
        Robolectric.buildActivity(MainActivity.class, logIn(PLATE, DRIVER)).setup();
    }

    private Notification notification(int id) {
        // The shadow returns null for an id with nothing posted.
        return shadowOf(nm).getNotification(id);
    }

    private static Intent opened(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    private static int count(String operation) {
        int c = 0;
        // The spaces around the name require the operation to stand as its own word in the log
        // line, so a longer name that contains it is not counted.
        for (String line : server.log()) if (line.contains(" " + operation + " ")) c++;
        return c;
    }

    /**
     * Opens the screen, lets its own load end, then pushes: the screen loads
     * again (its operation reaches the server once more) and no notification is added.
     */
    private void assertPushRefreshes(Class<? extends Activity> screen, String operation, Map<String, String> data) {
        // Both counts are taken before the screen opens. The final check compares against posted,
        // and the first wait looks for the screen's own request above before.
        int posted = shadowOf(nm).size(), before = count(operation);
        Robolectric.buildActivity(screen).setup();
        // Waiting for the screen's own load first means the next increase can only come from the
        // push.
        waitUntil(() -> count(operation) > before);
        int loaded = count(operation);
        push(data, null, null);
        waitUntil(() -> count(operation) > loaded);
        assertEquals(posted, shadowOf(nm).size());
    }

    @Test
    public void servicePushPostsANotificationThatOpensTheServicesScreen() {
        openMainScreen();
        // The text before the colon becomes the title and the rest the text, and as the first
        // notification it gets id 100.
        push(data("new_service_event", "Nuevo servicio: S1005 Almacén Sur"), null, null);

        Notification n = notification(100);
        assertEquals("Nuevo servicio", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("S1005 Almacén Sur", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(CustomFirebaseMessagingService.CHANNEL_ID_FIREBASE_CUSTOM_MESSAGING_SERVICE, n.getChannelId());
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        // Service notifications share a group whose summary is posted under id 3.
        assertTrue(notification(3).isGroupSummary());
        assertEquals(n.getGroup(), notification(3).getGroup());

        Intent open = opened(n);
        assertEquals(ServicesActivity.class.getName(), open.getComponent().getClassName());
        // The opened screen must really fetch the services from the server.
        int before = count("getVehicleServices");
        Robolectric.buildActivity(ServicesActivity.class, open).setup();
        waitUntil(() -> count("getVehicleServices") > before);
    }

    @Test
    public void serviceEventsNeedAMarkerAndRefreshTheOpenServicesScreen() {
        openMainScreen();
        push(data("new_service_event", "Servicio cancelado: S1002"), null, null);
        assertEquals("Servicio cancelado", notification(100).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("S1002", notification(100).extras.getString(Notification.EXTRA_TEXT));
        // This text has no colon, and the total of 2, the first notification and its summary,
        // shows it posted nothing.
        push(data("new_service_event", "Cambio de hora en S1001"), null, null);
        assertEquals(2, shadowOf(nm).size());

        assertPushRefreshes(ServicesActivity.class, "getVehicleServices", data("new_service_event", "Nuevo servicio: S1005"));
    }

    @Test
    public void otherPushesAreMessagesOrRefreshTheOpenMessagesScreen() {
        openMainScreen();
        push(data("chat", "Hola"), null, null);
        push(data("aviso", "Pase por la base"), null, null);

        // Ids count up from 100, one per notification posted.
        Notification first = notification(100), second = notification(101);
        assertEquals("Mensaje recibido", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hola", first.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Pase por la base", second.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MessagesActivity.class.getName(), opened(second).getComponent().getClassName());
        // Messages have their own summary under id 2, and with no service pushed, id 3 stays
        // empty.
        assertTrue(notification(2).isGroupSummary());
        assertEquals(first.getGroup(), notification(2).getGroup());
        assertNull(notification(3));

        assertPushRefreshes(MessagesActivity.class, "getVehicleMessages", data("chat", "Otra"));
    }

    @Test
    public void incompleteDataPostsNothingAndANotificationPartIsShown() {
        openMainScreen();
        push(data(null, "Sin tipo"), null, null);
        push(data("chat", null), null, null);
        assertEquals(0, shadowOf(nm).size());

        // With no data, only the notification part, its title and body are shown as given.
        push(null, "Aviso", "Revise la app");
        Notification n = notification(100);
        assertEquals("Aviso", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Revise la app", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aNewTokenIsRegisteredAtTheNextLogin() {
        Robolectric.buildService(CustomFirebaseMessagingService.class).create().get().onNewToken("token-nuevo");
        logIn(PLATE, DRIVER);
        // The token came in before any login, and the login that followed sent it to the server
        // for this plate.
        assertEquals("token-nuevo", server.pushId(PLATE));
    }
}
