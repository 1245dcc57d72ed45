package es.selritia.speedmdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RefuelingsTest extends ListScreens {

    /** Fills the add dialog as a person would and presses "Añadir"; returns the dialog. */
    static AlertDialog add(RefuelingsActivity screen, String liters, String amount, boolean full) {
        shadowOf(screen).clickMenuItem(R.id.action_add_refueling);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.input_liters)).setText(liters);
        ((EditText) dialog.findViewById(R.id.input_amount)).setText(amount);
        ((CheckBox) dialog.findViewById(R.id.input_full)).setChecked(full);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /** The refuelings button opens the day's list; a full refueling added there (a decimal comma read as a point) is sent and listed. */
    @Test
    public void refuelingsButtonAddsAFullRefueling() {
        Intent next = press(main(PLATE, DRIVER), R.string.main_refuelings);
        RefuelingsActivity screen = Robolectric.buildActivity(RefuelingsActivity.class, next).setup().get();
        rows(screen, 0);
        add(screen, "40,5", "60", true);
        ListView lv = rows(screen, 1);
        assertEquals("40.5 litros", text(lv, 0, R.id.refueling_list_liters));
        assertEquals("60.0 €", text(lv, 0, R.id.refueling_list_amount));
        assertEquals("Lleno", text(lv, 0, R.id.refueling_list_full));
        assertEquals(Color.rgb(162, 189, 51), bar(lv, 0, R.id.refueling_list_status_bar));
        assertTrue(server.log().stream().anyMatch(l -> l.startsWith("MDT setRefueling plate=1234ABC")
                && l.endsWith("liters=40.5 amount=60.0 full=true -> Success")));
    }

    /** A partial refueling is listed grey; the date menu moves between days; an empty field is not sent. */
    @Test
    public void partialRefuelingDateMenuAndEmptyField() {
        RefuelingsActivity screen = Robolectric.buildActivity(RefuelingsActivity.class,
                press(main("5678DEF", "2222"), R.string.main_refuelings)).setup().get();
        rows(screen, 0);
        add(screen, "30", "45.2", false);
        ListView lv = rows(screen, 1);
        assertEquals("", text(lv, 0, R.id.refueling_list_full));
        assertEquals(Color.rgb(192, 192, 192), bar(lv, 0, R.id.refueling_list_status_bar));

        yesterdayAndBack(screen, R.id.action_date_refuelings, 1);

        long sent = server.log().stream().filter(l -> l.startsWith("MDT setRefueling")).count();
        assertEquals(screen.getString(R.string.MsgErr_NoLogin), after(add(screen, "30", "", true)));
        assertEquals(sent, server.log().stream().filter(l -> l.startsWith("MDT setRefueling")).count());
    }

    /** A lone decimal point is asked again, as an empty field is. */
    @Test
    public void aLoneDecimalPointIsAskedAgain() {
        RefuelingsActivity screen = Robolectric.buildActivity(RefuelingsActivity.class,
                press(main(PLATE, DRIVER), R.string.main_refuelings)).setup().get();
        assertEquals(screen.getString(R.string.MsgErr_NoLogin), after(add(screen, ".", "45", true)));
    }

    /** A save the server refuses (no liters) shows its fault reason. */
    @Test
    public void aRefusedSaveShowsItsReason() {
        RefuelingsActivity screen = Robolectric.buildActivity(RefuelingsActivity.class,
                press(main(PLATE, DRIVER), R.string.main_refuelings)).setup().get();
        assertEquals("Litros o importe no válidos", after(add(screen, "0", "10", false)));
    }

    /** The message of the next dialog shown after that one. */
    static String after(AlertDialog dialog) {
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
