/*
 * Lets the user draw a signature and returns it to the launching screen as a Base64 JPEG string in
 * the result extra "Image_Signature". onCreate stamps the signature view with the reference, time
 * and customer name passed in the launching intent. On send, the full-quality bitmap is written to
 * signature.jpg in the app's external files directory, read back downsampled toward 640x480,
 * recompressed at quality 70 and encoded. The activity then finishes with that result. onResume
 * and onPause keep the session's record of the open screen in step with this activity.
 */
package es.selritia.speedmdt;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.kyanogen.signatureview.SignatureView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SignatureActivity extends Activity {

    /*** Variables ***/
    SignatureView signatureView;
    Integer counter=0;
    /**
     * Holds the encoded signature after a send; it stays null if encoding failed, and that null
     * decides the result code.
     */
    private String signatureImageString = null;
    private File signatureFile = null;

    /*Etiquetas Log*/
    public String TAG_SIGNATURE = "Signature";

    /*** Objetos ***/
    private SessionManager session;


    @Override
    protected void onResume() {
        super.onResume();
        //Marcar la pantalla actual abierta en sesion
        if (session!=null){
            session.setActividadActualAbierta(SessionManager.ActividadesApps.SIGNATURE_ACTIVITY);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (session!=null){
            // Clears the marker while paused so the session does not report this screen as open
            // when it is in the background.
            session.setActividadActualAbierta(SessionManager.ActividadesApps.NONE_ACTIVITY);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created first so that onResume, which runs after onCreate, always finds a non-null
        // session.
        session = new SessionManager(SignatureActivity.this);

        // Window features must be requested before setContentView, which is called further down.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        /** ActionBar **/
        ActionBar actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle("");
        // The home button shows a cancel icon; tapping it leaves through the android.R.id.home
        // branch without setting any result.
        actionBar.setIcon(R.drawable.cancel);

        setContentView(R.layout.activity_signature);

        signatureView = (SignatureView) findViewById(R.id.signature_view);
        signatureView.setEnableSignature(true);
        Intent intent = getIntent();
        // Missing extras arrive as null from getStringExtra and are passed on to the view
        // unchanged.
        signatureView.setReference(intent.getStringExtra("reference"));
        signatureView.setTime(intent.getStringExtra("time"));
        signatureView.setCustomerName(intent.getStringExtra("customerName"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_signature, menu);
        menu.findItem(R.id.action_clear_signature).setVisible(true);
        menu.findItem(R.id.action_send_signature).setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_clear_signature:
                signatureView.clearCanvas();
                break;
            case R.id.action_send_signature:
                Bitmap bitmap = signatureView.getSignatureBitmap();
                //Paso la imagen a string
                signatureFile = new File(getExternalFilesDir(null), "signature.jpg");

                FileOutputStream fileOutputStreamSignature = null;
                try {
                    fileOutputStreamSignature = new FileOutputStream(signatureFile);
                    // Quality 100 keeps the on-disk copy lossless enough to be decoded again at a
                    // reduced size just below.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStreamSignature);

                    Bitmap signatureBitmap = decodeSampledBitmapFromFile(signatureFile.getAbsolutePath(),640,480);
                    ByteArrayOutputStream signatureByteArray = new ByteArrayOutputStream();
                    // Quality 70 trades image detail for a shorter string to send.
                    signatureBitmap.compress(Bitmap.CompressFormat.JPEG, 70, signatureByteArray);
                    // NO_WRAP produces one unbroken line with no newline characters inside the
                    // string.
                    signatureImageString = Base64.encodeToString(signatureByteArray.toByteArray(), Base64.NO_WRAP);

                    Log.d(TAG_SIGNATURE, "Length: " + signatureImageString.length());
                }
                catch (Exception e){
                    e.printStackTrace();
                    signatureImageString = null;
                }
                finally {
                    try {
                        if (fileOutputStreamSignature != null)
                            fileOutputStreamSignature.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Preparo Result a devolver
                Intent intent = new Intent();
                // If any step above threw, this is null and the caller gets RESULT_CANCELED, so
                // nothing is sent as signed.
                intent.putExtra("Image_Signature", signatureImageString);
                setResult(signatureImageString != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, intent);

                // Finishes the activity, which delivers the result set just above.
                onBackPressed();
                break;
            case android.R.id.home:
                // No setResult here, so the caller receives the default RESULT_CANCELED.
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Decodes the file in two passes: first only its size is read, then the real decode uses a
     * sample factor chosen from that size. Because the factor is rounded, the output can stay
     * above the requested size; a 700-pixel-high image gives round(1.46)=1 and is not reduced.
     */
    private static Bitmap decodeSampledBitmapFromFile (String filePath, int reqWidth, int reqHeight)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
            /* Inicializar inJustDecodeBounds a true y obtener
            la altura y ancho del mapa de bits */
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call only fills outHeight and outWidth and does not
        // return pixels.
        BitmapFactory.decodeFile(filePath, options);
        int height = options.outHeight;
        int width = options.outWidth;

        // RGB_565 uses two bytes per pixel and has no alpha channel.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
            /* Calcula inSampleSize */
        int inSampleSize = 1;
        if (height > reqHeight)
        {
            inSampleSize = Math.round((float) height / (float) reqHeight);
        }
        // Example: a 1920 wide by 1080 high image gives round(1080/480)=2, then 1920/2=960 is
        // still above 640, so the factor becomes round(1920/640)=3.
        int expectedWidth = width / inSampleSize;
        if (expectedWidth > reqWidth)
        {
                   /* Si el ancho sigue siendo
                    grande, seguir aumentando inSampleSize */
            inSampleSize = Math.round((float) width / (float) reqWidth);
        }
        options.inSampleSize = inSampleSize;

            /* Decode filePath con inSampleSize configurado */
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    @Override
    public void onBackPressed() {
        // Only delegates to the default behaviour, which finishes the activity.
        super.onBackPressed();
    }


}
