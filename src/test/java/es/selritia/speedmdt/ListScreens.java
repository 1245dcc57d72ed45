package es.selritia.speedmdt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import es.selritia.AppTest;

/** Helpers of the list screens' tests: reaching a screen from the main one and using its date menu. */
abstract class ListScreens extends AppTest {

    /** Logs in and opens the main screen the login started (screens started before are let go). */
    static MainActivity main(String plate, String driver) {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return Robolectric.buildActivity(MainActivity.class, logIn(plate, driver)).setup().get();
    }

    /** Presses the main screen's button with that label; returns what it started. */
    static Intent press(MainActivity main, int label) {
        ArrayList<View> found = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(found, main.getString(label), View.FIND_VIEWS_WITH_TEXT);
        shadowOf(main).clearNextStartedActivities();
        shadowOf(main.getApplication()).checkActivities(true);  // as a phone: only declared screens start
        found.get(0).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /** The screen's list once it holds n rows. */
    static ListView rows(Activity screen, int n) {
        ListView lv = screen.findViewById(R.id.listView);
        waitUntil(() -> lv.getAdapter().getCount() == n);
        return lv;
    }

    /** The screen's list once its first load has filled it. */
    static ListView filled(Activity screen) {
        ListView lv = screen.findViewById(R.id.listView);
        waitUntil(() -> lv.getAdapter().getCount() > 0);
        return lv;
    }

    /** The row whose view shows that text, or -1. */
    static int find(ListView lv, int id, String shown) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) if (text(lv, i, id).equals(shown)) return i;
        return -1;
    }

    /** The text of one view of a row, as the list draws it. */
    static String text(ListView lv, int row, int id) {
        return ((TextView) lv.getAdapter().getView(row, null, lv).findViewById(id)).getText().toString();
    }

    /** The colour of a row's status bar. */
    static int bar(ListView lv, int row, int id) {
        return ((ColorDrawable) lv.getAdapter().getView(row, null, lv).findViewById(id).getBackground()).getColor();
    }

    /** Opens the date menu, and picks the day (or presses "today" when day is null). */
    static void pickDay(Activity screen, int menuItem, Calendar day) {
        shadowOf(screen).clickMenuItem(menuItem);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        if (day == null) { dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); return; }
        dialog.getDatePicker().updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The date menu shows yesterday (no rows), and its "today" button brings the n rows of today back. */
    static void yesterdayAndBack(Activity screen, int menuItem, int n) {
        pickDay(screen, menuItem, yesterday());
        rows(screen, 0);
        assertEquals(title(yesterday()), screen.getActionBar().getTitle());
        pickDay(screen, menuItem, null);
        rows(screen, n);
        assertEquals(title(Calendar.getInstance()), screen.getActionBar().getTitle());
    }

    static Calendar yesterday() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -1);
        return c;
    }

    static String title(Calendar day) {
        return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(day.getTime());
    }
}
