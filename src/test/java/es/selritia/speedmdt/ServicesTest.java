/*
 * Robolectric tests of the services list, opened from the main screen's services button through
 * ListScreens helpers, against the server's three services for the day. They check each row's
 * texts and status bar colour, opening a detail through the session, the refresh when the list
 * comes back to the front, the date menu, and a load that fails after the list is gone. For that
 * last case AsyncTask work is held while the list is built and run only after it is destroyed and
 * the session ended.
 */
package es.selritia.speedmdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest extends ListScreens {

    /** The services button (fleet 10) lists the day's services; tapping one opens its detail. */
    @Test
    public void servicesButtonListsTheDayAndOpensADetail() {
        Intent next = press(main(PLATE, DRIVER), R.string.main_services);
        assertEquals(ServicesActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<ServicesActivity> shown = Robolectric.buildActivity(ServicesActivity.class, next).setup();
        ServicesActivity screen = shown.get();
        // Waits until the list has the day's three rows.
        ListView lv = rows(screen, 3);
        assertEquals("REF-001", text(lv, 0, R.id.service_list_reference));
        assertEquals("Entrega", text(lv, 0, R.id.service_list_type));
        assertEquals("Almacén Central", text(lv, 0, R.id.service_list_value));
        assertEquals("09:30", text(lv, 0, R.id.service_list_time));
        assertEquals("Pendiente", text(lv, 1, R.id.service_list_status));  // Read counts as pending
        // Pending rows get this red bar.
        assertEquals(Color.rgb(192, 46, 29), bar(lv, 1, R.id.service_list_status_bar));
        // The third row's service has no reference; the customer name stands in the value column.
        assertEquals("", text(lv, 2, R.id.service_list_reference));
        assertEquals("Cliente sin referencia", text(lv, 2, R.id.service_list_value));

        // A freshly built view of the third row is passed as the clicked view; position 2 is
        // S1003.
        lv.performItemClick(lv.getAdapter().getView(2, null, lv), 2, 2);
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(ServiceDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The list passes the chosen service to the detail through the session, not through
        // extras.
        assertEquals("S1003", new SessionManager(RuntimeEnvironment.getApplication()).getServiceId());

        // Started there, the service shows orange when the list comes back to the front.
        shown.pause();
        ServiceDetailActivity opened = Robolectric.buildActivity(ServiceDetailActivity.class, detail).setup().get();
        TextView customer = opened.findViewById(R.id.service_detail_customer);
        waitUntil(() -> customer.getText().toString().equals("Marta Ejemplo"));
        shadowOf(opened).clickMenuItem(R.id.action_init_service);
        // Waits until the server has accepted the status change for S1003.
        waitUntil(() -> server.log().stream().anyMatch(l -> l.startsWith("MDT setVehicleServiceStatus")
                && l.contains("S1003") && l.endsWith("Success")));
        shown.resume();
        waitUntil(() -> text(lv, 2, R.id.service_list_status).equals("Iniciado"));
        // Started rows get this orange bar.
        assertEquals(Color.rgb(239, 139, 44), bar(lv, 2, R.id.service_list_status_bar));
    }

    /** The date menu shows another day's services and its "today" button comes back. */
    @Test
    public void dateMenuPicksADayAndTodayComesBack() {
        ServicesActivity screen = Robolectric.buildActivity(ServicesActivity.class,
                press(main(PLATE, DRIVER), R.string.main_services)).setup().get();
        rows(screen, 3);
        // Three rows are expected when the date menu returns to today.
        yesterdayAndBack(screen, R.id.action_date_services, 3);
    }

    /** A load that fails after the person has left the list shows no dialog on its dead window. */
    @Test
    public void aLoadFailingAfterTheListIsLeftShowsNoDialog() {
        Intent next = press(main(PLATE, DRIVER), R.string.main_services);
        List<Runnable> held = new ArrayList<>();
        // Only the load started while the list is built is held; the default executor comes back
        // right after.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<ServicesActivity> shown = Robolectric.buildActivity(ServicesActivity.class, next).setup();
        ShadowPausedAsyncTask.overrideExecutor(null);
        shown.get().onBackPressed();
        // The list is left and fully destroyed before its load runs.
        shown.pause().stop().destroy();
        new SessionManager(RuntimeEnvironment.getApplication()).logoutSession();  // so the load fails
        // The latest dialog before the held load runs; the same one must still be latest
        // afterwards, so the failure opened none.
        Dialog before = ShadowDialog.getLatestDialog();
        held.forEach(Runnable::run);
        // Lets any result the load posted to the main thread run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(before, ShadowDialog.getLatestDialog());
    }
}
