/*
 * Robolectric tests drive SignatureActivity with touch strokes and menu picks, then read the
 * result it sets before finishing. The stroke helper sends down, move and up events to the
 * signature view, and ServiceDetailTest.pick chooses each action. One test checks that the
 * returned JPEG matches the pad's size and keeps only the stroke drawn after clearing. The other
 * blocks the save path and expects a cancelled result.
 */
package es.selritia.speedmdt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import es.selritia.AppTest;

/**
 * Native graphics mode renders real drawing, so the pixels read back from the decoded image show
 * the strokes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureTest extends AppTest {

    @Test
    public void strokesClearAndSendReturnTheSignatureAsBase64Jpeg() {
        // The extras ServiceDetailActivity puts when the service is ended.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), SignatureActivity.class)
                .putExtra("reference", "REF-001").putExtra("customerName", "Comercial Ejemplo SL").putExtra("time", "18/12/2026 10:15");
        SignatureActivity s = Robolectric.buildActivity(SignatureActivity.class, start).setup().get();
        // Draws across y=150; the clear that follows should wipe this stroke from the returned
        // image.
        stroke(s, 40, 300, 150);
        ServiceDetailTest.pick(s, R.id.action_clear_signature);
        stroke(s, 40, 200, 250);
        ServiceDetailTest.pick(s, R.id.action_send_signature);

        assertTrue(s.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        // The image comes back as a Base64 string without line breaks under the "Image_Signature"
        // extra.
        byte[] jpeg = Base64.decode(shadowOf(s).getResultIntent().getStringExtra("Image_Signature"), Base64.NO_WRAP);
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals(0xFFD8, ((jpeg[0] & 0xFF) << 8) | (jpeg[1] & 0xFF));
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        View pad = s.findViewById(R.id.signature_view);
        assertEquals(pad.getWidth() + "x" + pad.getHeight(), image.getWidth() + "x" + image.getHeight());
        // x=120 lies within the second stroke's span of 40 to 200 at y=250, so this pixel is dark.
        assertTrue("the stroke drawn after clearing", Color.red(image.getPixel(120, 250)) < 100);
        // The first stroke was cleared, so this pixel on its path shows the light background.
        assertTrue("the stroke drawn before clearing", Color.red(image.getPixel(120, 150)) > 200);
    }

    /** A signature the storage cannot take is not returned as signed. */
    @Test
    public void aSignatureThatCannotBeSavedIsNotReturnedAsSigned() {
        SignatureActivity s = Robolectric.buildActivity(SignatureActivity.class).setup().get();
        // A directory named signature.jpg means no file can be written at that path.
        new File(s.getExternalFilesDir(null), "signature.jpg").mkdirs();  // the file's place is taken
        stroke(s, 40, 300, 150);
        ServiceDetailTest.pick(s, R.id.action_send_signature);
        assertTrue(s.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(s).getResultCode());
    }

    /** A finger drawn across the signature pad from x1 to x2 at height y. */
    static void stroke(Activity a, float x1, float x2, float y) {
        View pad = a.findViewById(R.id.signature_view);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y, 0));
        // Both events share downTime t so they form one gesture; the move sits at the midpoint,
        // 170 for 40 to 300.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, y, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x2, y, 0));
    }
}
