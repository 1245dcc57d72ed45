/*
 * Resolves the launcher Intent from the package manager, builds LoginActivity from it, and checks
 * that the login button is shown and that the Intent names LoginActivity. It then draws the
 * window's decor view into an ARGB_8888 bitmap and writes it out as a PNG, printing the file's
 * path. Native graphics mode makes the drawing produce real pixels.
 */
package es.selritia.speedmdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import es.selritia.AppTest;

/**
 * The start: the manifest's launcher activity is built as the phone would, and a PNG of the
 * screen it shows is written to target/screens/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest extends AppTest {

    @Test
    public void launcherOpensTheLoginScreen() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        // A null Intent means the manifest declares no launcher activity.
        assertNotNull(launch);
        Activity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertNotNull(activity.findViewById(R.id.btnLogin));
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screens/launch.png");
        // The folder is created first because FileOutputStream fails when the parent does not
        // exist; the quality of 100 is ignored for PNG, which is lossless.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
