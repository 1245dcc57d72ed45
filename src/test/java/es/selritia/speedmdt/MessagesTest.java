/*
 * Robolectric tests of the messages screen, opened from the main screen's messages button through
 * ListScreens helpers, checking rows, the title date, the text field and the server's log. The
 * server keeps sent messages between tests, so rows are found by their text rather than by
 * position, and counts are read before each change. right tells sent rows from received ones by
 * the row's horizontal gravity. The second test also reaches the screen from outside, through a
 * push handled by CustomFirebaseMessagingService.
 */
package es.selritia.speedmdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import es.selritia.fcm.CustomFirebaseMessagingService;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends ListScreens {

    /**
     * Builds the row through the adapter; masking with the relative horizontal mask drops vertical
     * bits, so END combined with a vertical gravity still reads as right-aligned.
     */
    static boolean right(ListView lv, int row) {
        LinearLayout view = (LinearLayout) lv.getAdapter().getView(row, null, lv);
        return (view.getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == Gravity.END;
    }

    /** The messages button opens today's chat; a sent text is cleared and shows on the right after the reload. */
    @Test
    public void messagesButtonShowsTodaysChatAndSendsAText() {
        MessagesActivity screen = Robolectric.buildActivity(MessagesActivity.class,
                press(main(PLATE, DRIVER), R.string.main_messages)).setup().get();
        ListView lv = filled(screen);  // other tests of this stand-in may have sent more today
        // n is the row count before sending, and base is the index of the known received message
        // found by its text.
        int n = lv.getAdapter().getCount(), base = find(lv, R.id.message_list_value, "Buenos días, hoy hay tres servicios.");
        assertEquals(title(Calendar.getInstance()), screen.getActionBar().getTitle());
        assertEquals("08:00", text(lv, base, R.id.message_list_time));
        // A received message sits on the left.
        assertFalse(right(lv, base));

        EditText field = screen.findViewById(R.id.edit_message);
        field.setText("Llego en diez minutos");
        screen.findViewById(R.id.button_sendmessage).performClick();
        // Waits for one more row than before, which only comes after the sent text is reloaded
        // from the server.
        rows(screen, n + 1);
        assertEquals("", field.getText().toString());
        assertTrue(right(lv, find(lv, R.id.message_list_value, "Llego en diez minutos")));
        assertTrue(server.log().stream().anyMatch(l -> l.startsWith("MDT setMessage plate=1234ABC")
                && l.endsWith("text=Llego en diez minutos -> Success")));
    }

    /** An empty text is not sent; the date menu shows another day and "today" comes back; a push refreshes today. */
    @Test
    public void emptyTextDateMenuAndRefresh() {
        MessagesActivity screen = Robolectric.buildActivity(MessagesActivity.class,
                press(main("5678DEF", "2222"), R.string.main_messages)).setup().get();
        int n = filled(screen).getAdapter().getCount();
        // setMessage calls logged before the send button is pressed with an empty field; the count
        // must not change.
        long sent = server.log().stream().filter(l -> l.startsWith("MDT setMessage")).count();
        screen.findViewById(R.id.button_sendmessage).performClick();

        // After visiting yesterday, coming back to today must show the same n rows.
        yesterdayAndBack(screen, R.id.action_date_messages, n);
        assertEquals(sent, server.log().stream().filter(l -> l.startsWith("MDT setMessage")).count());
        ListView lv = screen.findViewById(R.id.listView);
        assertTrue(find(lv, R.id.message_list_value, "Recuerde pasar por el taller a las 18:00.") >= 0);

        // Yesterday has no messages for this vehicle, so the list empties.
        pickDay(screen, R.id.action_date_messages, yesterday());
        rows(screen, 0);
        // A push of the message type sends the screen back to today, with its n rows and today's
        // title.
        Robolectric.setupService(CustomFirebaseMessagingService.class).onMessageReceived(
                new RemoteMessage(Map.of("Tipus", "mensaje", "Missatge", "Hola"), null, null));
        rows(screen, n);
        assertEquals(title(Calendar.getInstance()), screen.getActionBar().getTitle());
    }
}
