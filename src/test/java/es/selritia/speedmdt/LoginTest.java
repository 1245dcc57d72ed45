package es.selritia.speedmdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import es.selritia.AppTest;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {

    @Test
    public void loginStoresTheSessionAndOpensTheMainScreen() {
        Intent next = logIn(PLATE, DRIVER);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        assertTrue(session.isLoggedIn());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("Furgoneta 1", ((TextView) main.findViewById(R.id.tv_vehicle)).getText().toString());
        assertEquals("Ana García", ((TextView) main.findViewById(R.id.tv_driver)).getText().toString());
    }
}
