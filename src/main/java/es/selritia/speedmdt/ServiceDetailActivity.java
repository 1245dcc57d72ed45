/*
 * Shows one vehicle service fetched from the web service and lets the driver act on it. onCreate
 * starts GetServiceDetail, which loads serviceDetail in the background, fills the views and, for a
 * Pending service, reports it as Read. onPrepareOptionsMenu then offers actions according to the
 * status and the hasPhoto and hasBarCode flags. Menu actions either change the status through
 * setServiceStatus or launch the camera, a barcode scanner or SignatureActivity, whose results
 * come back to onActivityResult and are uploaded by one AsyncTask per call. Every web call sends
 * the vehicle, driver, device and credential values held by SessionManager, and every failure is
 * shown in the same warning dialog.
 */
package es.selritia.speedmdt;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

import es.selritia.mdtservices.Call;
import es.selritia.mdtservices.GetServiceDetailResponse;
import es.selritia.mdtservices.ResponseStatusCode;
import es.selritia.mdtservices.ResponseSummary;
import es.selritia.mdtservices.ServiceStatus;
import es.selritia.mdtservices.ServiceStatusChange;
import es.selritia.mdtservices.VehicleServiceDetail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

public class ServiceDetailActivity extends Activity
{
	/**
	 * Request codes let onActivityResult tell which launched screen a result belongs to, so the
	 * three values must stay distinct.
	 */
	public static final int REQUEST_CODE_BARCODE = 49374;
	public static final int REQUEST_CODE_CAMERA = 1;
	public static final int REQUEST_CODE_SIGNATURE = 5;

	/**
	 * The activity itself as a Context; dialogs are built on it because they need an activity
	 * window.
	 */
	public Context cx = this;
	/**
	 * Each of these flags picks between the first-time and the repeat variant of its menu item.
	 * Each is set from the server detail and again after a successful upload.
	 */
	private boolean hasBarCode = false;
	private boolean hasPhoto = false;
	// Photo
	public String TAG_CAMERA = "Camera";
	/**
	 * Set only while a camera result is being handled in onActivityResult, and reset to null
	 * afterwards.
	 */
	private File photoFile = null;
	// Signature
	public String TAG_SIGNATURE = "Signature";
	public String TAG_BARCODE = "Barcode";
	/**
	 * Scanner package compared against installed activities in findTargetAppPackage.
	 */
	private static final String BS_PACKAGE = "com.google.zxing.client.android";
	/**
	 * Supplies the logins, device IMEI, credentials key and service id sent with every web call,
	 * and records which screen is open.
	 */
	SessionManager session;
	/**
	 * Null until GetServiceDetail succeeds or state is restored; showMap, phoneCall, clickURL and
	 * the upload tasks read it without checking.
	 */
	VehicleServiceDetail serviceDetail;

	/**
	 * Written by createImageFile before the camera starts and read back when its result arrives.
	 */
	private String mCurrentPhotoPath = null;

	/**
	 * App Indexing client, built in onCreate and connected only between onStart and onStop.
	 */
	private GoogleApiClient client;

	/**
	 * Records this screen as the one currently open, so other parts of the app that read the
	 * session can tell it is in front.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Resetting to NONE_ACTIVITY in onPause means the session only names this screen while it
		// is visible.
		if(session != null){
			session.setActividadActualAbierta(SessionManager.ActividadesApps.SERVICE_DETAIL_ACTIVITY);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if(session != null){
			session.setActividadActualAbierta(SessionManager.ActividadesApps.NONE_ACTIVITY);
		}
	}

	protected void onCreate(Bundle savedInstanceState)
	{
		// The session is created before anything else because the detail fetch started at the end
		// of this method reads its values.
		super.onCreate(savedInstanceState);

		session = new SessionManager(cx);

		// Window features must be requested before setContentView, otherwise the platform throws;
		// this one enables the progress spinner the tasks toggle.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setContentView(R.layout.activity_service_detail);
		// The icon TextViews hold Font Awesome glyph characters, which only render as icons once
		// this typeface is applied.
		Typeface FontAwesome = FontManager.getTypeface(getApplicationContext(), "fonts/fontawesome-webfont.ttf");
		((TextView) findViewById(R.id.service_detail_phone_icon)).setTypeface(FontAwesome);
		((TextView) findViewById(R.id.service_detail_time_icon)).setTypeface(FontAwesome);
		((TextView) findViewById(R.id.service_detail_place_icon)).setTypeface(FontAwesome);
		((TextView) findViewById(R.id.service_detail_description_icon)).setTypeface(FontAwesome);
		((TextView) findViewById(R.id.service_detail_payment_icon)).setTypeface(FontAwesome);
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("");

		// The fetch runs on every creation, including recreation, so restored fields are later
		// overwritten by fresh server data when it completes.
		GetServiceDetail();

		// The client is built here but connected in onStart.
		client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Keep the loaded service and the photo/barcode state across recreation
		outState.putParcelable("serviceDetail",  serviceDetail);
		// The key "firstTimeBarcode" stores hasBarCode; the same key must be used when restoring.
		outState.putBoolean("hasPhoto", hasPhoto);
		outState.putBoolean("firstTimeBarcode", hasBarCode);
		// The photo path must survive if the activity is recreated while the camera app is in
		// front, or onActivityResult could not find the file.
		outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		// Runs after onCreate, so these values stand until the fetch started there finishes and
		// replaces them.
		serviceDetail = savedInstanceState.getParcelable("serviceDetail");
		hasPhoto = savedInstanceState.getBoolean("hasPhoto");
		hasBarCode = savedInstanceState.getBoolean("firstTimeBarcode");
		mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
	}

	/**
	 * Opens a map app with a geo URI, using coordinates when available and the postal address
	 * otherwise.
	 */
	public void showMap(View v)
	{
		String uri = null;

		// Both coordinates must be nonzero to count as set. For latitude 40.5 and longitude -3.7
		// the URI becomes "geo:40.5,-3.7?q=40.5,-3.7(place name)", where the parentheses carry the
		// label shown on the pin.
		if((serviceDetail.getLatitude() != 0 && serviceDetail.getLongitude() != 0))
			uri = "geo:" + serviceDetail.getLatitude() + "," + serviceDetail.getLongitude() + "?q=" + serviceDetail.getLatitude() + "," + serviceDetail.getLongitude() + "(" + serviceDetail.getPlaceName() + ")";
		else
		{
			// Fallback query of street, number, postal code and city, with a 0,0 centre so the map
			// app searches for the text.
			String direccion = serviceDetail.getStreet() + ", " + serviceDetail.getStreetNumber() + ", " + serviceDetail.getPostalCode() + ", " + serviceDetail.getCity();
			uri = "geo:0,0?q=" + direccion + "(" + serviceDetail.getPlaceName() + ")";
		}

		Intent serviceIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		cx.startActivity(serviceIntent);
	}

	/**
	 * ACTION_DIAL opens the dialer with the number filled in but does not place the call, so no
	 * call permission is needed; an empty phone does nothing.
	 */
	public void phoneCall(View v)
	{
		if(serviceDetail.getCustomerPhone().isEmpty() == false)
		{
			Intent callIntent = new Intent(Intent.ACTION_DIAL);
			callIntent.setData(Uri.parse("tel:" + serviceDetail.getCustomerPhone()));
			startActivity(callIntent);
		}
	}

	public void clickURL(View v)
	{
		if(serviceDetail.getDescription().isEmpty() == false)
		{
			String url = serviceDetail.getDescription();

			if (url.startsWith("http://") || url.startsWith("https://"))
			{
				Intent browse = new Intent(Intent.ACTION_VIEW);
				browse.setData(Uri.parse(url));
				startActivity(browse);
			}
		}
	}

	/**
	 * Builds the list of predefined incidences stored in the session; picking one sends its
	 * numeric index to the server.
	 */
	public Dialog onCreateDialogIncidence()
	{
		// Both session strings are pipe-separated lists that must match position by position, for
		// example labels "Delay|Breakdown" with indexes "3|7" send 7 for Breakdown. The pipe is
		// escaped because split takes a regular expression, and trailing empty entries are dropped
		// by split.
		String[] items = session.getPredefinedMessages().split("\\|");
		final CharSequence[] indexes = session.getPredefinedMessagesIndexes().split("\\|");

		AlertDialog dialog = new AlertDialog.Builder(cx)
				.setTitle(R.string.Msg_ReportIncidence_Title)
				.setItems(items, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The position of the tapped label selects the index at the same position,
						// so indexes needs at least as many entries as labels.
						String index = indexes[which].toString();
						// An empty index entry means nothing is sent; a non-numeric entry makes
						// parseInt throw.
						if (index.isEmpty() == false)
							sendIncidence(Integer.parseInt(index));
					}
				})
				.setNegativeButton(R.string.Msg_ReportIncidence_Cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				}).create();

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_service_detail, menu);

		// Everything starts hidden; onPrepareOptionsMenu turns items on once serviceDetail is
		// loaded, so before that the menu shows none of these actions.
		menu.findItem(R.id.action_take_photo).setVisible(false);
		menu.findItem(R.id.action_take_photo_again).setVisible(false);
		menu.findItem(R.id.action_read_barcode).setVisible(false);
		menu.findItem(R.id.action_read_barcode_again).setVisible(false);
		menu.findItem(R.id.action_init_service).setVisible(false);
		menu.findItem(R.id.action_end_service).setVisible(false);
		menu.findItem(R.id.action_send_incidence).setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Re-run after every invalidateOptionsMenu call, which syncControlsWithStatus and the upload
	 * tasks make after changing state.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if(serviceDetail != null)
		{
			// A completed service allows no further actions.
			if(serviceDetail.getStatus() == ServiceStatus.Completed)
			{
				menu.findItem(R.id.action_init_service).setVisible(false);
				menu.findItem(R.id.action_end_service).setVisible(false);
				menu.findItem(R.id.action_send_incidence).setVisible(false);
				menu.findItem(R.id.action_take_photo).setVisible(false);
				menu.findItem(R.id.action_take_photo_again).setVisible(false);
				menu.findItem(R.id.action_read_barcode).setVisible(false);
				menu.findItem(R.id.action_read_barcode_again).setVisible(false);
			}
			else if(serviceDetail.getStatus() == ServiceStatus.Started)
			{
				menu.findItem(R.id.action_init_service).setVisible(false);
				menu.findItem(R.id.action_end_service).setVisible(true);
				menu.findItem(R.id.action_send_incidence).setVisible(true);

				// After a photo exists only the retake item shows, which asks for confirmation
				// first.
				if(hasPhoto)
				{
					menu.findItem(R.id.action_take_photo).setVisible(false);
					menu.findItem(R.id.action_take_photo_again).setVisible(true);
				}
				else
				{
					menu.findItem(R.id.action_take_photo).setVisible(true);
					menu.findItem(R.id.action_take_photo_again).setVisible(false);
				}

				if (hasBarCode)
				{
					menu.findItem(R.id.action_read_barcode).setVisible(false);
					menu.findItem(R.id.action_read_barcode_again).setVisible(true);
				}
				else
				{
					menu.findItem(R.id.action_read_barcode).setVisible(true);
					menu.findItem(R.id.action_read_barcode_again).setVisible(false);
				}
			}
			else
			{
				// Pending or Read: the service can be started or an incidence reported, but not
				// finished.
				menu.findItem(R.id.action_init_service).setVisible(true);
				menu.findItem(R.id.action_end_service).setVisible(false);
				menu.findItem(R.id.action_send_incidence).setVisible(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				onBackPressed();
				return true;

			// The status is changed locally at once and rolled back if the server rejects it.
			case R.id.action_init_service:
				setServiceStatus(ServiceStatusChange.Started); return true;
			// Finishing does not change the status here: it opens SignatureActivity, and only a
			// successful signature upload triggers the Completed status.
			case R.id.action_end_service:
				{
					// Visualizar el Signature
					Intent signature = new Intent(cx, SignatureActivity.class);
					// Reference, customer name and current time are passed for SignatureActivity
					// to show with the signature.
					signature.putExtra("reference", serviceDetail.getReference());
					signature.putExtra("customerName", serviceDetail.getCustomerName());

					// Fixed Spanish locale and dd/MM/yyyy HH:mm pattern, so the time text looks
					// the same whatever the device language.
					SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", new Locale("es", "ES"));
					String dateTime = sdf.format(new Date());

					signature.putExtra("time", dateTime);

					// The signature comes back to onActivityResult under REQUEST_CODE_SIGNATURE.
					startActivityForResult(signature, REQUEST_CODE_SIGNATURE);
				}
				return true;
			case R.id.action_send_incidence:
				onCreateDialogIncidence().show();
				return true;

			case R.id.action_take_photo:
				initCamera(); return true;
			case R.id.action_take_photo_again:
				repeatCamera(); return true;

			case R.id.action_read_barcode:
				initBarcode(); return true;
			case R.id.action_read_barcode_again:
				repeatBarcode(); return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Dispatches results of the camera, the barcode scanner and the signature screen; cancelled or
	 * failed results are ignored.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_CODE_CAMERA)
		{
			if (resultCode == RESULT_OK)
			{
				// The camera app wrote the photo to the file passed as EXTRA_OUTPUT, so the
				// returned Intent is not read; the path comes from mCurrentPhotoPath.
				photoFile = new File(mCurrentPhotoPath);
				try
				{
					// A null bitmap makes compress throw. The catch below then tells the user and
					// removes the temporary file.
					Bitmap bitmap = decodeSampledBitmapFromFile(photoFile.getAbsolutePath(), 1280, 960);
					// Encode image to Base64
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					// JPEG at quality 75 on the downsampled bitmap keeps the upload small; Base64
					// NO_WRAP gives one line with no line breaks for the web call.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
					byte[] byteArray = stream.toByteArray();
					String imageString = Base64.encodeToString(byteArray, Base64.NO_WRAP);
					Log.d("PHOTO", "Base64 size: " + imageString.length());
	
					// The upload runs asynchronously from the in-memory string, so the file can be
					// deleted straight after it starts.
					setVehicleServicePhoto(imageString);
	
					// Remove temporary file
					photoFile.delete();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					Log.e(TAG_CAMERA, "Error " + e.getMessage());
					photoFile.delete();
					CreateDialog(cx, getString(R.string.MsgErr_Title), getString(R.string.MsgErr_Excepcion)).show();
				}
				// The file is deleted on both paths before the field is cleared.
				photoFile = null;
			}
		}
		else if (requestCode == REQUEST_CODE_BARCODE)
		{
			if (resultCode == RESULT_OK){
				// The scanner returns the decoded text in the "SCAN_RESULT" extra.
				String result = data.getStringExtra("SCAN_RESULT");
				setVehicleServiceBarCode(result);
			}
		}
		else if (requestCode == REQUEST_CODE_SIGNATURE)
		{
			if (resultCode == RESULT_OK)
			{
				// SignatureActivity returns the signature as a string in "Image_Signature", which
				// is uploaded as-is.
				String result = data.getStringExtra("Image_Signature");
				setVehicleServiceSignature(result);
			}
		}
	}

	// CAMERA //
	private void initCamera()
	{
		// Without the camera permission a request is made instead, and onRequestPermissionsResult
		// calls this method again if it is granted.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.CAMERA }, MainActivity.MY_PERMISSIONS_REQUEST_CAMARA);
		}
		else
		{
			// Starts only if some app handles image capture; otherwise nothing happens and no
			// message is shown.
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			if (takePictureIntent.resolveActivity(getPackageManager()) != null)
			{
				// This local shadows the field; the field is set only when the result arrives.
				File photoFile = null;
				try
				{
					// Also stores the path in mCurrentPhotoPath as a side effect.
					photoFile = createImageFile();
				}
				catch (IOException ex)
				{
					// Error occurred while creating the File
					System.out.println(ex.getMessage());
				}

				if (photoFile != null)
				{
                    Uri photoURI = null;
                    try
                    {
                        // The camera app receives a content URI instead of a file path; the
                        // authority string has to match the FileProvider declared for the app, or
                        // this throws and the camera is not started.
                        photoURI = FileProvider.getUriForFile(this.getApplicationContext(), "es.selritia.speedmdt.asgdriver.fileprovider", photoFile);
                    }
                    catch (Exception e)
                    {
                        System.out.println(e.getMessage());
                    }
                    
                    if (photoURI != null)
                    {	
                    	takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    	startActivityForResult(takePictureIntent, REQUEST_CODE_CAMERA);
                    }
                }
			}
		}
	}

	/**
	 * Only the camera request code is handled; a grant restarts initCamera, and a denial or
	 * cancelled request shows a toast.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case MainActivity.MY_PERMISSIONS_REQUEST_CAMARA:
			{
				//If request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					//Permission granted
					initCamera();
				}
				else
				{
					String message = getString(R.string.toast_camera_2);
					if (message != null)
					{
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
					}
				}
				return;
			}
		}
	}
	
	/**
	 * Creates an empty JPEG file in the app's own pictures directory for the camera app to write
	 * into.
	 */
	private File createImageFile() throws IOException
	{
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		// An app-specific external directory, which needs no storage permission; if it is
		// unavailable and null is returned, createTempFile falls back to the default temporary
		// directory.
		File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File image = File.createTempFile(imageFileName, ".jpg", storageDir);

		// Keep the path to read the photo back in onActivityResult
		mCurrentPhotoPath = image.getAbsolutePath();
		return image;
	}

	/**
	 * Asks for confirmation before taking another photo, since one is already attached; only
	 * Accept starts the camera.
	 */
	private void repeatCamera()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(cx);
		builder.setTitle(R.string.MsgCamera_Title);
		builder.setMessage(R.string.MsgCamera_Message);

		builder.setPositiveButton(R.string.MsgCamera_Accept, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				initCamera();
			}
		});

		builder.setNegativeButton(R.string.MsgCamera_Cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Do nothing
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Loads the photo scaled down to roughly the requested size and upright according to its EXIF
	 * orientation, returning null if the file cannot be decoded.
	 */
	private static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight)
	{
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions into options without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		
		// Calculate inSampleSize
		int height = options.outHeight;
		int width = options.outWidth;
		// RGB_565 uses two bytes per pixel instead of four and drops alpha, which a camera photo
		// does not need.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		int inSampleSize = 1;

		// The height decides the sample size first, then the width overrides it if the image would
		// still be too wide. For 5000x2000 and 1280x960: 2000/960 rounds to 2, 5000/2 = 2500
		// exceeds 1280, so 5000/1280 = 3.9 rounds to 4.
		if (height > reqHeight)
		{
			inSampleSize = Math.round((float)height / (float)reqHeight);
		}
		// Uses the current sample size, which is 1 when the height already fits.
		int expectedWidth = width / inSampleSize;

		if (expectedWidth > reqWidth)
		{
			inSampleSize = Math.round((float)width / (float)reqWidth);
		}
		options.inSampleSize = inSampleSize;
		
		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;

		// The second pass decodes the pixels with the chosen sample size; a null result here is
		// passed back to the caller.
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);

		Bitmap rotatedBitmap = null;
		if (bitmap != null)
		{
			try
			{
				// Orientation is read from the original file, since the decoded bitmap carries no
				// EXIF data.
				ExifInterface ei = new ExifInterface(path);
				// Only the three rotation values are handled; normal, undefined or mirrored
				// orientations leave rotatedBitmap null and the decoded bitmap is returned as it
				// is.
				int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

				switch (orientation)
				{
					case ExifInterface.ORIENTATION_ROTATE_90:
						rotatedBitmap = rotateImage(bitmap, 90);
						break;

					case ExifInterface.ORIENTATION_ROTATE_180:
						rotatedBitmap = rotateImage(bitmap, 180);
						break;

					case ExifInterface.ORIENTATION_ROTATE_270:
						rotatedBitmap = rotateImage(bitmap, 270);
						break;
				}
			}
			catch (Exception e)
			{
				System.out.println(e.getMessage());
			}
		}

		if (rotatedBitmap != null)
			return rotatedBitmap;
		return bitmap;
	}

	public static Bitmap rotateImage(Bitmap source, float angle)
	{
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		// Builds a new bitmap through the rotation matrix with filtering on; a 90 or 270 degree
		// turn swaps width and height.
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	// BAR CODE //
	public void initBarcode()
	{
		// Starts an external scanner through its SCAN action, or offers its store page when no
		// installed app answers the intent.
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
	    // Restricts scanning to one-dimensional barcodes.
	    intent.putExtra("SCAN_MODE", "1D_CODE_MODE");
	    intent.putExtra("PROMPT_MESSAGE", "enfoquebarcodereader");
	    
	    // Null means no installed activity from the scanner package resolves this intent.
	    String targetAppPackage = findTargetAppPackage(intent);
	    if (targetAppPackage == null)
	    {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(cx);
			builder.setTitle(getString(R.string.MsgBarcode_Install_Title));
			builder.setMessage(getString(R.string.MsgBarcode_Install_Message));
	
			builder.setPositiveButton(getString(R.string.MsgBarcode_Install_Accept), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// Opens the scanner's page in the store app via a market URI.
					Uri marketUri = Uri.parse("market://details?id=com.google.zxing.client.android");
			        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
			        // Starting an activity from the application context, which is not an activity,
			        // requires FLAG_ACTIVITY_NEW_TASK.
			        marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        try
			        {
			        	// With no store app installed this throws ActivityNotFoundException,
			        	// handled with a toast.
			        	getApplicationContext().startActivity(marketIntent);
			        }
			        catch (ActivityNotFoundException ex)
			        {
			        	Toast.makeText(getApplicationContext(), getString(R.string.MsgBarcode_Install_Googleplay_No_Instalada), Toast.LENGTH_LONG).show();
			        }
				}
			});
	
			builder.setNegativeButton(getString(R.string.MsgBarcode_Install_Cancel), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					//Do nothing
				}
			});
			
			AlertDialog dialog = builder.create();
			dialog.show();
	    }
	    else
	    	startActivityForResult(intent, REQUEST_CODE_BARCODE);
	}
	
	/**
	 * Asks for confirmation before reading another barcode, since one is already stored; only
	 * Accept starts the scanner.
	 */
	private void repeatBarcode()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(cx);
		builder.setTitle(R.string.MsgBarcode_Title);
		builder.setMessage(R.string.MsgBarcode_Message);

		builder.setPositiveButton(R.string.MsgBarcode_Accept, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				initBarcode();
			}
		});

		builder.setNegativeButton(R.string.MsgBarcode_Cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				//Do nothing
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	// WEB SERVICE //

	private void GetServiceDetail()
	{
		// Fetches the detail of the service id kept in the session, then fills the screen; a
		// failure shows the error and leaves the screen.
		AsyncTask<Void, String, ResponseSummary> getServiceDetailTask = new AsyncTask<Void, String, ResponseSummary>()
		{
			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				setProgressBarIndeterminateVisibility(true);
			}

			@Override
			protected ResponseSummary doInBackground(Void... Param)
			{
				try
				{
					// Runs on a background thread; the assignment to serviceDetail is read in
					// onPostExecute, which AsyncTask runs on the UI thread after this returns.
					GetServiceDetailResponse response = Call.getServiceDetail(session.getVehicleLogin(),
							session.getDriverLogin(),
							session.getDeviceIMEI(),
							session.getCredentialsKey(),
							session.getServiceId());

					ResponseSummary summary = response.getResponseSummary();

					serviceDetail = response.getVehicleServiceDetail();

					return summary;
				}
				catch (IOException e)
				{
					e.printStackTrace();
					// Each exception becomes a ServerError summary with a localized message, so
					// onPostExecute handles failures through one path.
					return new ResponseSummary(ResponseStatusCode.ServerError, cx.getString(R.string.MsgErr_IOExcepcion));
				}
				catch (XmlPullParserException e)
				{
					e.printStackTrace();
					return new ResponseSummary(ResponseStatusCode.ServerError, cx.getString(R.string.MsgErr_Parser));
				}
				catch (Exception e)
				{
					e.printStackTrace();
					return new ResponseSummary(ResponseStatusCode.ServerError, cx.getString(R.string.MsgErr_Excepcion));
				}
			}

			@Override
			protected void onPostExecute(ResponseSummary summary)
			{
				setProgressBarIndeterminateVisibility(false);

				// The status is compared by its string value; anything other than "Success" counts
				// as a failure.
				if (summary.getStatusCode().getValue().equals("Success") == false)
				{
					Dialog dialog = CreateDialog(cx, getString(R.string.MsgErr_Title), summary.getFaultReason());
					// On failure the error dialog is shown and the screen is left once it is
					// closed, since nothing else in it works without serviceDetail.
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						@Override
						public void onDismiss(DialogInterface d)
						{
							onBackPressed();
						}
					});
					if (!isDestroyed())
						dialog.show();
				}
				else
				{	
					// Any stored photo count above zero switches the menu to the retake item.
					if(serviceDetail.getNumPhotos() > 0)
						hasPhoto = true;
					else
						hasPhoto = false;
					hasBarCode = serviceDetail.isHasBarCode();

					((TextView) findViewById(R.id.service_detail_reference)).setText(serviceDetail.getReference());
					((TextView) findViewById(R.id.service_detail_type)).setText(serviceDetail.getType());
					((TextView) findViewById(R.id.service_detail_time)).setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(serviceDetail.getTime()));
					((TextView) findViewById(R.id.service_detail_date)).setText(new SimpleDateFormat("EEEE, dd/MM/yyyy", Locale.getDefault()).format(serviceDetail.getTime()));
					((TextView) findViewById(R.id.service_detail_customer)).setText(serviceDetail.getCustomerName());
					((TextView) findViewById(R.id.service_detail_phone)).setText(serviceDetail.getCustomerPhone());
					((TextView) findViewById(R.id.service_detail_place)).setText(serviceDetail.getPlaceName());
					
					// The street row shows "street, number" or just the street, and is hidden
					// completely when there is no street.
					if(serviceDetail.getStreet().length() > 0)
					{
						if(serviceDetail.getStreetNumber().length() > 0)
							((TextView) findViewById(R.id.service_detail_address_street_level)).setText(serviceDetail.getStreet() + ", " + serviceDetail.getStreetNumber());
						else
							((TextView) findViewById(R.id.service_detail_address_street_level)).setText(serviceDetail.getStreet());
					}
					else
						((TextView) findViewById(R.id.service_detail_address_street_level)).setVisibility(View.GONE);
						
					((TextView) findViewById(R.id.service_detail_address_city_level)).setText(serviceDetail.getPostalCode() + " " + serviceDetail.getCity());
					((TextView) findViewById(R.id.service_detail_place_extra_info)).setText(serviceDetail.getPlaceExtraInfo());
					((TextView) findViewById(R.id.service_detail_description)).setText(serviceDetail.getDescription());

					findViewById(R.id.service_detail_reference).setBackgroundColor(Color.rgb(98, 194, 204));
					findViewById(R.id.service_detail_type).setBackgroundColor(Color.rgb(98, 194, 204));

					((TextView) findViewById(R.id.service_detail_food)).setText("");
					((TextView) findViewById(R.id.service_detail_food)).setTextColor(Color.WHITE);
					((TextView) findViewById(R.id.service_detail_payment)).setText("");

					// Also refreshes the menu, since syncControlsWithStatus ends with
					// invalidateOptionsMenu.
					syncControlsWithStatus(serviceDetail.getStatus());
					
					// Opening a Pending service reports it to the server as Read.
					if(serviceDetail.getStatus() == ServiceStatus.Pending)
						setServiceStatus(ServiceStatusChange.Read);
				}
			}
		};
		
		getServiceDetailTask.execute();
	}

	/**
	 * Sends a status change; Started and Completed are shown locally before the request, and a
	 * failure rolls the status and display back.
	 */
	private void setServiceStatus(final ServiceStatusChange statusChange)
	{
		AsyncTask<ServiceStatusChange, String, ResponseSummary> setServiceStatusTask = new AsyncTask<ServiceStatusChange, String, ResponseSummary>()
		{
			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				setProgressBarIndeterminateVisibility(true);
				
				// Done on the UI thread before the request, so the screen and menu change without
				// waiting for the server. Read changes nothing locally here.
				if(statusChange == ServiceStatusChange.Started)
				{
					serviceDetail.setStatus(ServiceStatus.Started);
					syncControlsWithStatus(ServiceStatus.Started);
				}
				else if(statusChange == ServiceStatusChange.Completed)
				{
					serviceDetail.setStatus(ServiceStatus.Completed);
					syncControlsWithStatus(ServiceStatus.Completed);
				}
			}

			@Override
			protected ResponseSummary doInBackground(ServiceStatusChange... param)
			{
				try
				{
					// Sends the id from the loaded serviceDetail, not the session's service id.
					ResponseSummary summary = Call.setServiceStatus(session.getVehicleLogin(),
							session.getDriverLogin(),
							session.getDeviceIMEI(),
							session.getCredentialsKey(),
							serviceDetail.getId(),
							param[0]);

					return summary;
				}
				catch (IOException e)
				{
					e.printStackTrace();
					return new ResponseSummary(ResponseStatusCode.ServerError, cx.getString(R.string.MsgErr_IOExcepcion));
				}
				catch (XmlPullParserException e)
				{
					e.printStackTrace();
					return new ResponseSummary(ResponseStatusCode.ServerError, cx.getString(R.string.MsgErr_Parser));
				}
				catch (Exception e)
				{
					e.printStackTrace();
					return new ResponseSummary(ResponseStatusCode.ServerError, cx.getString(R.string.MsgErr_Excepcion));
				}
			}

			@Override
			protected void onPostExecute(ResponseSummary summary)
			{
				setProgressBarIndeterminateVisibility(false);

				// On failure the error dialog is shown and the status goes back one step: Started
				// returns to Read and Completed to Started.
				if (summary.getStatusCode().getValue().equals("Success") == false)
				{
					Dialog dialog = CreateDialog(cx, getString(R.string.MsgErr_Title), summary.getFaultReason());
					if (!isDestroyed())
						dialog.show();
					
					// Roll back the optimistic status change
					if(statusChange == ServiceStatusChange.Read)
					{
						// Read was never applied locally, so resetting to Pending leaves the
						// status as it was and needs no display update.
						serviceDetail.setStatus(ServiceStatus.Pending);
					}
					else if(statusChange == ServiceStatusChange.Started)
					{
						// The status field is set before syncControlsWithStatus runs because that
						// method tests the field, not its argument, to recognise Read.
						serviceDetail.setStatus(ServiceStatus.Read);
						syncControlsWithStatus(ServiceStatus.Read);
					}
					else if(statusChange == ServiceStatusChange.Completed)
					{
						serviceDetail.setStatus(ServiceStatus.Started);
						syncControlsWithStatus(ServiceStatus.Started);
					}
				}
				else
					invalidateOptionsMenu();
			}
		};

		// The change is also passed as the task parameter, which doInBackground sends; the
		// captured copy drives the local updates.
		setServiceStatusTask.execute(statusChange);
	}
	
	/**
	 * Sends the chosen predefined incidence index for the loaded service and confirms success with
	 * a toast.
	 */
	private void sendIncidence(final Integer incidenceIndex)
	{
		AsyncTask<Integer, String, ResponseSummary> incidenceSendTask = new AsyncTask<Integer, String, ResponseSummary>()
		{
			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				setProgressBarIndeterminateVisibility(true);
			}

			@Override
			protected ResponseSummary doInBackground(Integer... incidence)
			{
				try
				{
					// Failures only show the error dialog; the service status is not changed.
					ResponseSummary summary = Call.setVehicleServiceIncidence(session.getVehicleLogin(),
							session.getDriverLogin(),
							session.getDeviceIMEI(),
							session.getCredentialsKey(),
							serviceDetail.getId(),
							incidence[0]);
					
					return summary;
				}
				catch (IOException e)
				{
					e.printStackTrace();
					return new ResponseSummary(ResponseStatusCode.ServerError, cx.getString(R.string.MsgErr_IOExcepcion));
				}
				catch (XmlPullParserException e)
				{
					e.printStackTrace();
					return new ResponseSummary(ResponseStatusCode.ServerError, cx.getString(R.string.MsgErr_Parser));
				}
				catch (Exception e)
				{
					e.printStackTrace();
					return new ResponseSummary(ResponseStatusCode.ServerError, cx.getString(R.string.MsgErr_Excepcion));
				}
			}

			@Override
			protected void onPostExecute(ResponseSummary summary)
			{
				setProgressBarIndeterminateVisibility(false);

				if (summary.getStatusCode().getValue().equals("Success") == false)
				{
					Dialog dialog = CreateDialog(cx, getString(R.string.MsgErr_Title), summary.getFaultReason());
					if (!isDestroyed())
						dialog.show();
				}
				else
					Toast.makeText(cx, R.string.Msg_SendIncidence, Toast.LENGTH_SHORT).show();
			}
		};

		incidenceSendTask.execute(incidenceIndex);
	}
	
	/**
	 * Uploads the signature string; only when the server accepts it is the service marked
	 * Completed.
	 */
	private void setVehicleServiceSignature(final String signature)
	{
		AsyncTask<String, String, ResponseSummary> setVehicleServiceSignatureTask = new AsyncTask<String, String, ResponseSummary>()
		{
			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				setProgressBarIndeterminateVisibility(true);
			}

			@Override
			protected ResponseSummary doInBackground(String... param)
			{
				try
				{
					ResponseSummary summary = Call.setVehicleServiceSignature(session.getVehicleLogin(),
							session.getDriverLogin(),
							session.getDeviceIMEI(),
							session.getCredentialsKey(),
							serviceDetail.getId(),
							signature);

					return summary;
				}
				catch (IOException e)
				{
					e.printStackTrace();
					return new ResponseSummary(ResponseStatusCode.ServerError, cx.getString(R.string.MsgErr_IOExcepcion));
				}
				catch (XmlPullParserException e)
				{
					e.printStackTrace();
					return new ResponseSummary(ResponseStatusCode.ServerError, cx.getString(R.string.MsgErr_Parser));
				}
				catch (Exception e)
				{
					e.printStackTrace();
					return new ResponseSummary(ResponseStatusCode.ServerError, cx.getString(R.string.MsgErr_Excepcion));
				}
			}

			@Override
			protected void onPostExecute(ResponseSummary summary)
			{
				setProgressBarIndeterminateVisibility(false);

				// A rejected signature leaves the service Started, so the finish action stays
				// available to try again.
				if (summary.getStatusCode().getValue().equals("Success") == false)
				{
					Dialog dialog = CreateDialog(cx, getString(R.string.MsgErr_Title), summary.getFaultReason());
					if (!isDestroyed())
						dialog.show();
				}
				else
					setServiceStatus(ServiceStatusChange.Completed);
			}
		};

		setVehicleServiceSignatureTask.execute(signature);
	}

	/**
	 * Uploads the Base64 JPEG; success marks the service as having a photo so the menu offers a
	 * retake.
	 */
	private void setVehicleServicePhoto(final String photo)
	{
		AsyncTask<String, String, ResponseSummary> setVehicleServicePhotoTask = new AsyncTask<String, String, ResponseSummary>()
		{
			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				setProgressBarIndeterminateVisibility(true);
			}

			@Override
			protected ResponseSummary doInBackground(String... param)
			{
				try
				{
					return Call.setVehicleServicePhoto(session.getVehicleLogin(), session.getDriverLogin(), session.getDeviceIMEI(), session.getCredentialsKey(), serviceDetail.getId(), photo);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					return new ResponseSummary(ResponseStatusCode.ServerError, cx.getString(R.string.MsgErr_IOExcepcion));
				}
				catch (XmlPullParserException e)
				{
					e.printStackTrace();
					return new ResponseSummary(ResponseStatusCode.ServerError, cx.getString(R.string.MsgErr_Parser));
				}
				catch (Exception e)
				{
					e.printStackTrace();
					return new ResponseSummary(ResponseStatusCode.ServerError, cx.getString(R.string.MsgErr_Excepcion));
				}
			}

			@Override
			protected void onPostExecute(ResponseSummary summary)
			{
				setProgressBarIndeterminateVisibility(false);

				// On failure hasPhoto keeps its earlier value, so the menu does not change.
				if (summary.getStatusCode().getValue().equals("Success") == false)
				{
					Dialog dialog = CreateDialog(cx, getString(R.string.MsgErr_Title), summary.getFaultReason());
					if (!isDestroyed())
						dialog.show();
					Log.d("PHOTO", "ERROR: Image was not sent");
				}
				else
				{
					Log.d("PHOTO", "Image WAS sent");
					// Set only after the server confirms, and invalidateOptionsMenu makes
					// onPrepareOptionsMenu swap in the retake item.
					hasPhoto = true;
					invalidateOptionsMenu();
				}
			}
		};

		setVehicleServicePhotoTask.execute(photo);
	}


	/**
	 * Uploads the scanned value; success flags the barcode and echoes the value to the driver.
	 */
	private void setVehicleServiceBarCode(final String barcode)
	{
		AsyncTask<String, String, ResponseSummary> setVehicleServiceBarCodeTask = new AsyncTask<String, String, ResponseSummary>()
		{
			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				setProgressBarIndeterminateVisibility(true);
			}

			@Override
			protected ResponseSummary doInBackground(String... param)
			{
				try
				{
					return Call.setVehicleServiceBarCode(session.getVehicleLogin(), session.getDriverLogin(), session.getDeviceIMEI(), session.getCredentialsKey(), serviceDetail.getId(), barcode);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					return new ResponseSummary(ResponseStatusCode.ServerError, cx.getString(R.string.MsgErr_IOExcepcion));
				}
				catch (XmlPullParserException e)
				{
					e.printStackTrace();
					return new ResponseSummary(ResponseStatusCode.ServerError, cx.getString(R.string.MsgErr_Parser));
				}
				catch (Exception e)
				{
					e.printStackTrace();
					return new ResponseSummary(ResponseStatusCode.ServerError, cx.getString(R.string.MsgErr_Excepcion));
				}
			}

			@Override
			protected void onPostExecute(ResponseSummary summary)
			{
				setProgressBarIndeterminateVisibility(false);

				if (summary.getStatusCode().getValue().equals("Success") == false)
				{
					Dialog dialog = CreateDialog(cx, getString(R.string.MsgErr_Title), summary.getFaultReason());
					if (!isDestroyed())
						dialog.show();
				}
				else
				{
					// Like hasPhoto, this changes only after the server accepts the value.
					hasBarCode = true;
					invalidateOptionsMenu();
					// Shows the value that was sent, so the driver can check what was scanned.
					Toast.makeText(cx, barcode, Toast.LENGTH_LONG).show();
				}
			}
		};

		setVehicleServiceBarCodeTask.execute(barcode);
	}

	/**
	 * Builds, but does not show, a warning dialog with a single OK button; callers show it only
	 * while the activity is not destroyed, because a dialog cannot be attached to a window that is
	 * gone.
	 */
	private static Dialog CreateDialog(Context cx, String title, String message)
	{
		return new AlertDialog.Builder(cx)
				.setIcon(R.drawable.ic_action_warning)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(cx.getString(R.string.Msg_Aceptar), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				})
				.create();
	}
	
	/**
	 * Updates the status label text and colour, then refreshes the menu so it matches the same
	 * status.
	 */
	private void syncControlsWithStatus(ServiceStatus aStatus)
	{
		// Completed is green, Started orange and pending red.
		TextView status = (TextView)findViewById(R.id.service_detail_status);
		if (aStatus == ServiceStatus.Completed)
		{
			status.setTextColor(Color.rgb(162, 189, 51));
			status.setText(getString(R.string.SrvStatus_Completado));
		}
		else if (aStatus == ServiceStatus.Started)
		{
			status.setTextColor(Color.rgb(255, 150, 50));
			status.setText(getString(R.string.SrvStatus_Iniciado));
		}
		else if ((aStatus == ServiceStatus.Pending) || (this.serviceDetail.getStatus() == ServiceStatus.Read))
		{
			// Pending is taken from the argument but Read from serviceDetail's own status; both
			// show the pending label, and any other case leaves the label unchanged.
			status.setTextColor(Color.rgb(255,0,0));
			status.setText(getString(R.string.SrvStatus_Pendiente));
		}
		
		// Makes onPrepareOptionsMenu run again, so callers need no menu refresh of their own.
		invalidateOptionsMenu();
	}
	
	/**
	 * Returns the package of the first installed activity that handles the intent and whose
	 * package name is contained in BS_PACKAGE, or null if none does.
	 */
	private String findTargetAppPackage(Intent intent)
	{
	    PackageManager pm = getPackageManager();
	    // MATCH_DEFAULT_ONLY keeps only activities that accept implicit intents, the same set
	    // startActivityForResult can reach.
	    List<ResolveInfo> availableApps = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    if (availableApps != null)
	    {
	        for (ResolveInfo availableApp : availableApps)
	        {
	            String packageName = availableApp.activityInfo.packageName;
	            if (BS_PACKAGE.contains(packageName))
	                return packageName;
	        }
	    }

	    return null;
	}

	/**
	 * Describes a completed view of this page for the App Indexing API; onStart and onStop report
	 * the same action.
	 */
	public Action getIndexApiAction() {
		Thing object = new Thing.Builder()
				.setName("ServiceDetail Page")
				.setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
				.build();
		return new Action.Builder(Action.TYPE_VIEW)
				.setObject(object)
				.setActionStatus(Action.STATUS_TYPE_COMPLETED)
				.build();
	}

	@Override
	public void onStart() {
		super.onStart();

		// The client is connected before the view is reported as started.
		client.connect();
		AppIndex.AppIndexApi.start(client, getIndexApiAction());
	}

	@Override
	public void onStop() {
		super.onStop();

		// The view is ended before the client is disconnected, in reverse order to onStart.
		AppIndex.AppIndexApi.end(client, getIndexApiAction());
		client.disconnect();
	}
}
