/*
 * Robolectric tests of the service detail screen: what it shows, the status changes it sends,
 * which menu items each status leaves visible, what tapping its rows starts, the camera, barcode
 * and signature steps, and the dialogs for failed calls. Each test opens the detail with open or
 * loaded, which keep the screen's controller in a field so the photo test can destroy the screen
 * and rebuild it from saved state. pick and assertMenu idle the main looper first, so menu changes
 * posted there are applied before the menu is read. logged checks the server's log, because each
 * status change and upload leaves a line there.
 */
package es.selritia.speedmdt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import es.selritia.AppTest;

/**
 * The service detail against the stand-in. Its services keep their status for the whole run, so
 * each test works on its own: S1001 (opened from the list), S1003 (the actions), S1002 (rules).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServiceDetailTest extends AppTest {

    /**
     * The application of the current test, used for strings, permissions, the package manager and
     * the content resolver.
     */
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void openingAPendingServiceFromTheListShowsItMarksItReadAndStartsMapCallAndLink() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, logIn(PLATE, DRIVER)).setup().get();
        ArrayList<View> button = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(button, main.getString(R.string.main_services), View.FIND_VIEWS_WITH_TEXT);
        button.get(0).performClick();
        // The services list is built from the intent the services button started.
        ServicesActivity services = Robolectric.buildActivity(ServicesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = services.findViewById(R.id.listView);
        // Waits for all three services of the day; the first row is S1001.
        waitUntil(() -> list.getCount() == 3);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The detail is built from the intent the list started and waited on until loaded.
        ServiceDetailActivity d = loaded(Robolectric.buildActivity(ServiceDetailActivity.class, shadowOf(services).getNextStartedActivity()));

        // The shown fields are joined with a pipe in this order, so a missing or moved value
        // breaks the single comparison.
        assertEquals("REF-001|Entrega|09:30|Comercial Ejemplo SL|+34600000001|Almacén Central|Calle Mayor, 12|28013 Madrid|Muelle 3|http://www.example.com/albaranes/S1001",
                texts(d, R.id.service_detail_reference, R.id.service_detail_type, R.id.service_detail_time, R.id.service_detail_customer,
                        R.id.service_detail_phone, R.id.service_detail_place, R.id.service_detail_address_street_level,
                        R.id.service_detail_address_city_level, R.id.service_detail_place_extra_info, R.id.service_detail_description));
        // Opening a pending service makes the app send the Read status.
        waitUntil(() -> logged("service=S1001 status=Read -> Success"));
        assertEquals("Pendiente", texts(d, R.id.service_detail_status));
        // A pending service offers only start and incidence.
        assertMenu(d, R.id.action_init_service, R.id.action_send_incidence);

        // With coordinates the map intent uses them twice, as centre and as query, labelled with
        // the place name.
        assertEquals("geo:40.4153,-3.7072?q=40.4153,-3.7072(Almacén Central)", tap(d, R.id.service_detail_place_icon).getData().toString());
        Intent call = tap(d, R.id.service_detail_phone_icon);
        assertEquals(Intent.ACTION_DIAL + " tel:+34600000001", call.getAction() + " " + call.getData());
        Intent link = tap(d, R.id.service_detail_description_icon);
        assertEquals(Intent.ACTION_VIEW + " http://www.example.com/albaranes/S1001", link.getAction() + " " + link.getData());
    }

    @Test
    public void startIncidencePhotoBarcodeAndSignatureCompleteTheService() throws Exception {
        // S1003 is used only by this test, because its status advances to Completed and stays so
        // on the server.
        ServiceDetailActivity d = open("S1003");
        pick(d, R.id.action_init_service);
        assertEquals("Iniciado", texts(d, R.id.service_detail_status));
        waitUntil(() -> logged("service=S1003 status=Started -> Success"));
        assertMenu(d, R.id.action_end_service, R.id.action_send_incidence, R.id.action_take_photo, R.id.action_read_barcode);

        // An incidence picked from the predefined messages goes with its type, not its position.
        pick(d, R.id.action_send_incidence);
        // The item at position 1 goes out as incidence=2, as the check below shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitUntil(() -> app.getString(R.string.Msg_SendIncidence).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(logged("setVehicleServiceIncidence plate=1234ABC driver=1111 service=S1003 incidence=2 -> Success"));

        // Photo: the camera permission is refused once, then given; a camera app writes the JPEG.
        pick(d, R.id.action_take_photo);
        // The permissions the screen asked for, reused below to answer the request both ways.
        String[] camera = shadowOf(d).getLastRequestedPermission().requestedPermissions;
        assertEquals(MainActivity.MY_PERMISSIONS_REQUEST_CAMARA, shadowOf(d).getNextStartedActivityForResult().requestCode);  // the system's question
        d.onRequestPermissionsResult(MainActivity.MY_PERMISSIONS_REQUEST_CAMARA, camera, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.toast_camera_2), ShadowToast.getTextOfLatestToast());
        // peek leaves the record in place; String.valueOf turns a missing record into the text
        // null, so the check also passes when nothing was started.
        assertFalse(String.valueOf(shadowOf(d).peekNextStartedActivityForResult()).contains(MediaStore.ACTION_IMAGE_CAPTURE));
        shadowOf(app).grantPermissions(camera);
        // A camera app is registered first, so the capture intent has something to resolve to once
        // the permission is given.
        offer(MediaStore.ACTION_IMAGE_CAPTURE, "com.example.camera");
        d.onRequestPermissionsResult(MainActivity.MY_PERMISSIONS_REQUEST_CAMARA, camera, new int[] {PackageManager.PERMISSION_GRANTED});
        IntentForResult shot = shadowOf(d).getNextStartedActivityForResult();
        // A 1600 by 1200 blue picture is written as JPEG at quality 90 to the output Uri the app
        // put in the capture intent.
        Bitmap photo = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        try (OutputStream out = app.getContentResolver().openOutputStream((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The app's process dies while the camera is open, and the screen is rebuilt from its
        // parcelled state with the network held: the new one works from that state alone.
        Bundle state = new Bundle();
        // The controller kept by loaded takes the old screen through pause, saving its state, stop
        // and destroy.
        controller.pause().saveInstanceState(state).stop().destroy();
        // Writing the bundle to a parcel and reading it back makes the saved state go through
        // parcelling as it would when the process dies.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state);
        parcel.setDataPosition(0);
        List<Runnable> held = new ArrayList<>();
        // Runnables given to AsyncTask are held instead of run, so the new screen cannot load
        // anything from the network yet.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        d = Robolectric.buildActivity(ServiceDetailActivity.class, d.getIntent()).setup(parcel.readBundle(getClass().getClassLoader())).get();
        // The map still shows the service's address, which can only come from the restored state.
        assertEquals("geo:0,0?q=Calle Alcalá, 100, 28009, Madrid(Cliente sin referencia)", tap(d, R.id.service_detail_place_icon).getDataString());
        // The camera result reaches the new screen while the network is still held.
        shadowOf(d).callOnActivityResult(shot.requestCode, Activity.RESULT_OK, null);
        // The default executor comes back before the held tasks run, so work they start runs
        // normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(Runnable::run);
        // A final copy of d for use in the lambdas below.
        ServiceDetailActivity recreated = d;
        waitUntil(() -> shown(recreated, R.id.action_take_photo_again));
        assertTrue(logged("setVehicleServicePhoto plate=1234ABC driver=1111 service=S1003 bytes="));

        // Barcode: without a scanner app, the install dialog leads to the store.
        pick(d, R.id.action_read_barcode);
        // With no scanner app installed, the dialog's positive button opens the store page for the
        // scanner.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.google.zxing.client.android", shadowOf(app).getNextStartedActivity().getDataString());
        // Once a scanner app is registered, picking the item again starts it for a result.
        offer("com.google.zxing.client.android.SCAN", "com.google.zxing.client.android");
        pick(d, R.id.action_read_barcode);
        shot = shadowOf(d).getNextStartedActivityForResult();
        shadowOf(d).receiveResult(shot.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "8412345678905"));
        waitUntil(() -> shown(recreated, R.id.action_read_barcode_again));
        assertTrue(logged("service=S1003 barcode=8412345678905 -> Success"));

        // End: the signature screen's result is sent, then the service is Completed.
        pick(d, R.id.action_end_service);
        shot = shadowOf(d).getNextStartedActivityForResult();
        // The signature screen receives the customer's name from the detail.
        assertEquals("Marta Ejemplo", shot.intent.getStringExtra("customerName"));
        SignatureActivity s = Robolectric.buildActivity(SignatureActivity.class, shot.intent).setup().get();
        SignatureTest.stroke(s, 40, 250, 200);
        pick(s, R.id.action_send_signature);
        assertTrue(s.isFinishing());
        // The signature screen's own result code and intent are handed back to the detail as the
        // answer to its request.
        shadowOf(d).receiveResult(shot.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        waitUntil(() -> logged("service=S1003 status=Completed -> Success"));
        assertTrue(logged("setVehicleServiceSignature plate=1234ABC driver=1111 service=S1003 bytes="));
        assertEquals("Completado", texts(d, R.id.service_detail_status));
        // No ids means no menu item may be visible once the service is completed.
        assertMenu(d);
    }

    @Test
    public void withoutCoordinatesTheMapSearchesTheAddressAndNoPhoneOrLinkStartsNothing() {
        ServiceDetailActivity d = open("S1002");
        // Without coordinates the map query is the joined street, postal code and city, labelled
        // with the place name.
        assertEquals("geo:0,0?q=Gran Vía, 1, 28013, Madrid(Oficina Centro)", tap(d, R.id.service_detail_place_icon).getData().toString());
        // A service with no phone or link starts nothing when those rows are tapped.
        assertNull(tap(d, R.id.service_detail_phone_icon));
        assertNull(tap(d, R.id.service_detail_description_icon));
    }

    @Test
    public void failedCallsShowTheFaultReasonAndRollTheStatusBack() {
        ServiceDetailActivity d = open("S1002");
        new SessionManager(app).logoutSession();  // the session ends elsewhere while the detail is open
        pick(d, R.id.action_init_service);
        assertEquals("Iniciado", texts(d, R.id.service_detail_status));
        // The status changes to started at once and rolls back to pending when the server refuses
        // the call.
        waitUntil(() -> "Pendiente".equals(texts(d, R.id.service_detail_status)));
        // The server's fault reason is shown as it came.
        assertEquals("Matrícula o conductor incorrectos", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertMenu(d, R.id.action_init_service, R.id.action_send_incidence);

        logIn(PLATE, DRIVER);
        new SessionManager(app).setServiceId("S9999");  // a service the server no longer has
        // The intent carries nothing; the detail reads the service id from the session, as in
        // open.
        Activity gone = Robolectric.buildActivity(ServiceDetailActivity.class, new Intent(app, ServiceDetailActivity.class)).setup().get();
        waitUntil(() -> "Servicio desconocido: S9999".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertFalse(gone.isFinishing());  // the screen stays while the reason is read, and is left on "Aceptar"
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Pressing the button finishes the screen.
        waitUntil(gone::isFinishing);
    }

    // ---- the host's part and what a person sees ----

    ActivityController<ServiceDetailActivity> controller;

    /** Logs in and opens the detail of a service as the services list does (its id in the session). */
    ServiceDetailActivity open(String serviceId) {
        logIn(PLATE, DRIVER);
        new SessionManager(app).setServiceId(serviceId);
        // The screen is waited on until loaded before it is returned.
        return loaded(Robolectric.buildActivity(ServiceDetailActivity.class, new Intent(app, ServiceDetailActivity.class)));
    }

    ServiceDetailActivity loaded(ActivityController<ServiceDetailActivity> c) {
        // Kept so a test can later destroy this screen and rebuild it from saved state.
        controller = c;
        ServiceDetailActivity d = c.setup().get();
        // The place field is filled only when the service has loaded, so an empty text means still
        // loading.
        waitUntil(() -> texts(d, R.id.service_detail_place).length() > 0);
        return d;
    }

    static boolean logged(String part) {
        // True if any log line contains the text anywhere.
        return server.log().stream().anyMatch(l -> l.contains(part));
    }

    static String texts(Activity a, int... ids) {
        StringBuilder b = new StringBuilder();
        // No separator goes in while the builder is still empty, so ids with texts a and b give
        // a|b, while an empty first text followed by x gives x, not |x.
        for (int id : ids) b.append(b.length() > 0 ? "|" : "").append(((TextView) a.findViewById(id)).getText());
        return b.toString();
    }

    static boolean shown(Activity a, int id) {
        // Throws a NullPointerException if the menu has no item with that id.
        return shadowOf(a).getOptionsMenu().findItem(id).isVisible();
    }

    /** Exactly these items of the options menu are visible. */
    static void assertMenu(Activity a, Integer... ids) {
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> visible = new ArrayList<>();
        android.view.Menu menu = shadowOf(a).getOptionsMenu();
        // Visible ids are gathered in menu order, so the expected ids must be passed in that same
        // order.
        for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).isVisible()) visible.add(menu.getItem(i).getItemId());
        assertEquals(java.util.Arrays.asList(ids), visible);
    }

    /** Picks a visible item of the options menu. */
    static void pick(Activity a, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        // Fails at once if the item is hidden, rather than acting on it.
        assertTrue(shown(a, id));
        shadowOf(a).getOptionsMenu().performIdentifierAction(id, 0);
    }

    /** Taps the row an icon belongs to; returns the activity it started, or null. */
    static Intent tap(Activity a, int icon) {
        ((View) a.findViewById(icon).getParent()).performClick();
        // Null when the tap started nothing.
        return shadowOf(a).getNextStartedActivity();
    }

    /** Installs an app that answers the action. */
    void offer(String action, String pkg) {
        // A resolve entry with a package and an activity name is enough for the package manager to
        // answer intents with this action.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
    }
}
