/*
 * Checks what differs for vehicle 5678DEF. Its services button opens ServiciesSintaxActivity,
 * whose list shows that day's two services. Going unavailable or logging out clears the WebView
 * cookies. After a login with PLATE, that other vehicle keeps its cookie when it goes unavailable.
 */
package es.selritia.speedmdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.CookieManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Fleet 652 (vehicle 5678DEF of the stand-in's data) has its own services screen and web data. */
@RunWith(RobolectricTestRunner.class)
public class Fleet652Test extends ListScreens {

    static final String SITE = "https://example.com/";

    /** The services button opens the fleet's own screen, which lists the day's services. */
    @Test
    public void servicesButtonOpensTheFleetScreen() {
        // press turns on activity checking, so it fails unless the screen the button starts is
        // declared in the manifest.
        Intent next = press(main("5678DEF", "2222"), R.string.main_services);
        assertEquals(ServiciesSintaxActivity.class.getName(), next.getComponent().getClassName());
        ServiciesSintaxActivity screen = Robolectric.buildActivity(ServiciesSintaxActivity.class, next).setup().get();
        ListView lv = rows(screen, 2);
        assertEquals("REF-101", text(lv, 0, R.id.service_list_reference));
        assertEquals("Estación", text(lv, 1, R.id.service_list_value));
    }

    /** Going unavailable, and logging out, clear the web data; another fleet keeps it. */
    @Test
    public void unavailableAndLogoutClearTheWebData() {
        CookieManager cookies = CookieManager.getInstance();
        MainActivity main = main("5678DEF", "2222");
        cookies.setCookie(SITE, "a=1");
        // The click switches the driver from available to unavailable, which must clear the cookie
        // at once.
        main.findViewById(R.id.sw_availability).performClick();
        assertNull(cookies.getCookie(SITE));

        cookies.setCookie(SITE, "a=2");
        shadowOf(main).clickMenuItem(R.id.action_logout);
        // The logout only goes ahead once the dialog is confirmed; the screen then finishes, and
        // the server no longer has a driver logged on that plate.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(main::isFinishing);
        assertNull(cookies.getCookie(SITE));
        assertNull(server.loggedDriver("5678DEF"));

        main = main(PLATE, DRIVER);
        cookies.setCookie(SITE, "a=3");
        main.findViewById(R.id.sw_availability).performClick();
        assertEquals("a=3", cookies.getCookie(SITE));
    }
}
