/*
 * Signs a driver and vehicle in through a chain of web service calls and opens MainActivity when
 * they succeed. The vehicle and driver text is copied into fields on the UI thread. Background
 * AsyncTasks read those fields together with the device IMEI and store their results in
 * SessionManager. Below API 29 the IMEI is read from TelephonyManager once READ_PHONE_STATE is
 * granted, and CheckDeviceId may pre-fill and lock the vehicle field. From API 29 on,
 * GetImeiByPlateToWs looks up the IMEI by plate and then starts Login. Login sends a single
 * ResponseSummary back to the UI thread, which shows it as an error dialog or turns it into a
 * saved session.
 */
package es.selritia.speedmdt;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;

import es.selritia.mdtservices.AppSettings;
import es.selritia.mdtservices.Call;
import es.selritia.mdtservices.CheckDeviceIdResponse;
import es.selritia.mdtservices.GetConfigMDTVehicleResponse;
import es.selritia.mdtservices.GetCredentialsResponse;
import es.selritia.mdtservices.GetTrackingStatusResult;
import es.selritia.mdtservices.LoginDriverAndVehicleResponse;
import es.selritia.mdtservices.MessageType;
import es.selritia.mdtservices.ResponseStatusCode;
import es.selritia.mdtservices.ResponseSummary;
import es.selritia.mdtservices.SyncAppSettingsResponse;
import es.selritia.services.TrackingService;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class LoginActivity extends Activity {
	Button btnLogin;
	EditText txtVehicle;
	EditText txtDriver;
	EditText txtTelephone;
	EditText txtPlate;
	EditText txtDamages;
	EditText txtKm;

	String vehicle;
	String driver;
	String telephone;
	/**
	 * Set below API 29 from TelephonyManager and from API 29 on by GetImeiByPlateToWs, which
	 * leaves it null when the lookup fails. Login's background thread may overwrite it with the
	 * server's value. The credentials, FCM and settings calls and the saved session all read it.
	 */
	String imei;
	String plate;
	String damages;
	Double km;
	
	SessionManager session;
	/**
	 * Lets the anonymous listeners and background tasks reach the activity for strings and dialogs
	 * without qualifying this.
	 */
	public Context cx = this;
	public String TAG = "LoginActivity";

	FCMManager fcmManager;
	
	final String URI_App_Update_ScootMDT = "http://203.0.113.10/CustomClient/Android/client.apk";
	
	/**
	 * The preferences file and key hold the last plate typed on API 29 or higher. The click
	 * handler writes them and onCreate reads them to pre-fill the vehicle field.
	 */
	private static final String SHARED_PREF_LOGIN = "login_shared_pref";
	private static final String CLAVE_MATRICULA_ANDROID10 = "matricula_android10_o_mas";
	
	/**
	 * Request code that onRequestPermissionsResult matches to recognise the READ_PHONE_STATE
	 * request.
	 */
	private static final int MY_PERMISSIONS_REQUEST = 1000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FirebaseCrashlytics.getInstance().setUserId("");

		FirebaseApp.initializeApp(this);
		
		// Indica a la pantalla principal que se accede desde el login:
		MainActivity.vengoDelLogin= true;
		
		// Enables the title-bar spinner that the tasks switch on and off through
		// setProgressBarIndeterminateVisibility. Window features must be requested before
		// setContentView.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); 
		
		setContentView(R.layout.activity_login);						

		getActionBar().hide();	

		Typeface humanist = Typeface.createFromAsset(getAssets(), "fonts/Humanist.ttf");

		Typeface iconFont = FontManager.getTypeface(getApplicationContext(), "fonts/fontawesome-webfont.ttf");

		TextView iconVehicle= (TextView)findViewById(R.id.login_vehicle_icon);
		iconVehicle.setTypeface(iconFont);

		TextView driverIcon = (TextView)findViewById(R.id.login_driver_icon);
		driverIcon.setTypeface(iconFont);

		session = new SessionManager(getApplicationContext());
		fcmManager= new FCMManager(getApplicationContext());


		this.txtVehicle = (EditText)findViewById(R.id.txtVehicle);
		this.txtDriver = (EditText)findViewById(R.id.txtDriver);
		this.txtVehicle.setTypeface(humanist);
		this.txtDriver.setTypeface(humanist);

		// From API 29 on, the plate saved at the last login is put back into the field. Below API
		// 29 the lookup returns null, and CheckDeviceId fills the field later.
		if(this.txtVehicle !=  null) {
			String matriculaLS = obtenMatriculaLastLoginApi29oMasDePref();

			if(matriculaLS != null) {
				this.txtVehicle.setText(matriculaLS);
			}
		}

		btnLogin = (Button)findViewById(R.id.btnLogin);
		btnLogin.setTypeface(humanist);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Login's task sends these copied fields, not the live text boxes. Editing the
				// boxes after the click does not change the request.
				vehicle= txtVehicle.getText().toString();
				driver= txtDriver.getText().toString();

				// Whitespace-only input counts as empty. For example, "  " trims to length 0 and
				// shows the no-login dialog.
				if(vehicle.trim().length() > 0 && driver.trim().length() > 0) {
					
					//Si no tenemos instalados los servicios de google, no podemos continuar:
					boolean PlayServicesInstalled = checkPlayServices();
					// When this is false, checkPlayServices has already shown a resolution dialog
					// or finished the activity, so the click does nothing more.
					if (PlayServicesInstalled) {
						// On API 29 or higher, Login is not called here. GetImeiByPlateToWs calls
						// it from onPostExecute after setting imei, so the login task reads the
						// looked-up IMEI. The plate is saved straight away, before the lookup
						// answers.
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
							//Para API 29, tenemos que recuperar obligatoriamente el IMEI desde el WS utilizando la matrícula:
							new GetImeiByPlateToWs().execute(vehicle);

							guardaMatriculaLastLoginApi29oMasEnPref(vehicle);
						}
						else {
							Login();
						}
					}
				}
				else {
					String errTitle= getString(R.string.MsgErr_Title);
					String errMsg= getString(R.string.MsgErr_NoLogin);
					CreateDialog(cx, errTitle, errMsg).show();
				}
			}
		});
				
		// Runs on every creation. On API 29 or higher the method does nothing.
		performDeviceCheckAfterPermissionRequest();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					performDeviceCheckAfterPermissionRequest();
				} else {
					// permission denied
					Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_LONG).show();
				}
				return;
			}
		}
	}

	/**
	 * Below API 29 there are three outcomes. It shows a rationale dialog, requests the permission
	 * directly, or, if already granted, reads the IMEI and asks the server which plate belongs to
	 * it.
	 */
	private void performDeviceCheckAfterPermissionRequest() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			if (ActivityCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.READ_PHONE_STATE)
					!= PackageManager.PERMISSION_GRANTED) {

				if (ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.READ_PHONE_STATE)) {
					showDialogForPermissions();
				} else {
					ActivityCompat.requestPermissions(this,
							new String[]{Manifest.permission.READ_PHONE_STATE},
							MY_PERMISSIONS_REQUEST);
				}
			} else {
				// Permission has already been granted
				imei = ((TelephonyManager) (cx.getSystemService(TELEPHONY_SERVICE))).getDeviceId();
				// Must follow the IMEI read, because the task sends the imei field.
				CheckDeviceId();
			}
		}
	}

	/**
	 * OK sends the same request as the direct path, so the result comes back through
	 * onRequestPermissionsResult. Cancel only closes the dialog, and the check is not retried
	 * until the next onCreate.
	 */
	private void showDialogForPermissions(){
		new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_permissions_title)
				.setMessage(R.string.dialog_permissions_message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActivityCompat.requestPermissions(LoginActivity.this,
								new String[]{Manifest.permission.READ_PHONE_STATE},
								MY_PERMISSIONS_REQUEST);
						dialog.dismiss();
					}
				})
				.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
	}

	@Override
	public void onBackPressed ()
	{
		// Finishes this activity and the ones below it with the same affinity, so back leaves the
		// app instead of returning to an earlier screen.
		finishAffinity();
	}

	@SuppressWarnings("deprecation")
	private void Login()
	{	
		// With no connection only a dialog is shown and no task starts, so the button stays
		// enabled.
		if(Utilidades.hayConexionAInternet(this) == true) {

			// The task's fields carry values gathered off the UI thread to onPostExecute, which
			// writes them into the session on the UI thread.
			AsyncTask<String, String, ResponseSummary> login_task = new AsyncTask<String, String, ResponseSummary>() {
				// Private status value. onPostExecute shows the fault reason of a summary with
				// this status verbatim instead of the generic wrong-login text.
				private static final String ID_RESPUESTA_SOLO_PANTALLA = "_MODO_PANTALLA";
				private String telephoneNumber= "";
				private String vehicleName;
				private String driverName;
				private String key;
				private double updatedVersionCode= 0;
				private MessageType[] predefMsgs;
				private int fleetId;
				private String fleetName;

				@Override					
				protected void onPreExecute() 
				{		
					super.onPreExecute();
					setProgressBarIndeterminateVisibility(true);
					// The button is disabled to stop a second login running at the same time. Only
					// the failure paths of onPostExecute enable it again, because success finishes
					// the activity.
					btnLogin.setEnabled(false);
				}
				
				@Override
				protected ResponseSummary doInBackground(String... params) {
					ResponseSummary response = null;
					// Two parameters are expected: the plate text and the field's enabled state.
					// With fewer it returns null, which onPostExecute reports as the generic
					// exception dialog.
					if(params == null || params.length < 2) {
						return response;
					}
					
					try {
						String vehicleId = params[0];
						// False when CheckDeviceId locked the field with the server's plate. The
						// IMEI-to-plate consistency check below then does not run.
						boolean matriculaEnabled= Boolean.valueOf(params[1]);
						
						System.out.println(vehicle);
						System.out.println(driver);
						System.out.println(imei);
						
						// Sends the activity fields, not params. params[0] is the same vehicle
						// text read again when execute was called.
						GetCredentialsResponse credentials = Call.getCredentials(vehicle, driver, imei);

						this.telephoneNumber= telephone;
						
						Log.i("LOG", "GET CREDENTIALS");

						// A null credentials reply leaves response null, which reaches
						// onPostExecute as the generic exception dialog.
						if(credentials != null) {
							response = credentials.getResponseSummary();
							fleetId = credentials.getFleetId();
							fleetName = credentials.getFleetName();
						}

						if(response != null) {
							// Each step runs only if the one before it returned "Success". Any
							// other summary falls through unchanged and is returned, so
							// onPostExecute picks the dialog from that step's status.
							if(response.getStatusCode().getValue().equals("Success")) {
								
								key = credentials.getAppKey();
								Log.i("", "KEY: " + key);
								
								LoginDriverAndVehicleResponse login= Call.loginLogoutDriverAndVehicle(vehicle, driver, imei, key, false, "", 0.0, "");
								Log.i("LOG", "GETTING CREDENTIALS FOR SPEEDMDT");
								
								// The login summary replaces the credentials summary as the
								// candidate result.
								response = (login != null) ? login.getResponseSummary() : null;

								if(response != null) {
									if(response.getStatusCode().getValue().equals("Success")) {
										Log.i("LOG", "SUCCESS Call.loginDriverAndVehicle");
										boolean hayIncongruenciaImei= false;
										boolean matriculaVaciaImeiAsignado= false;

										// Runs only below API 29 and only when the field was
										// editable. An empty server plate sets
										// matriculaVaciaImeiAsignado. A null or different plate
										// sets hayIncongruenciaImei; for example, server "1234ABC"
										// against typed "5678DEF" is a mismatch. A failed
										// checkDeviceId leaves both flags false.
										if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
											if(vehicleId != null && matriculaEnabled) {
												CheckDeviceIdResponse checkDeviceIdResponse = Call.checkDeviceId(imei);

												if (checkDeviceIdResponse != null && checkDeviceIdResponse.getResponseSummary().getStatusCode().getValue()
														.equals("Success")) {
													String matriculaBD = checkDeviceIdResponse.getVehicleId();
													if (matriculaBD != null) {
														if (matriculaBD.isEmpty()) {
															matriculaVaciaImeiAsignado = true;
														} else if (!matriculaBD.equals(vehicleId)) {
															hayIncongruenciaImei = true;
														}
													} else {
														hayIncongruenciaImei = true;
													}
												}
											}
										}

										if(hayIncongruenciaImei) {
                                            /*
											 * Notificamos mediante un mensaje por pantalla que su IMEI no coincide:
                                            */
                                            response = new ResponseSummary(new ResponseStatusCode(ID_RESPUESTA_SOLO_PANTALLA), cx.getString(R.string.Msg_Login_Incongruencia_IMEI));
											// Returns before the tracking, configuration and FCM
											// steps. onPostExecute matches the private status and
											// shows the mismatch message.
											return response;
										}

										// With a plate assigned, the tracking flag comes from the
										// server. Any failed or non-success reply stores false.
										if(!matriculaVaciaImeiAsignado) {
											GetTrackingStatusResult trackingStatus = Call.wsGetTrackingStatus(imei);

											if(trackingStatus != null && trackingStatus.getResponseSummary() != null
													&& trackingStatus.getResponseSummary().getStatusCode().getValue().equals("Success")) {
												session.setHayQueHacerTracking(trackingStatus.isTrackingStatus());
											}
											else {
												session.setHayQueHacerTracking(false);
											}
										}
										else {
											// El IMEI no tiene matrícula asignada: se recupera desde el WS utilizando la matrícula.
											session.setHayQueHacerTracking(false);

											if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
												String imeiWs = Call.wsGetImeiByPlate(vehicle);

												// An empty reply, or one containing "Token
												// incorrecto" or "Error", fails the login with
												// AuthenticationError and an empty reason.
												// onPostExecute shows that as the generic
												// wrong-login dialog, since the reason lacks the
												// other-device phrase.
												if(imeiWs == null || imeiWs.length() <= 0 || imeiWs.contains("Token incorrecto")
														|| imeiWs.contains("Error")) {
													return new ResponseSummary(ResponseStatusCode.AuthenticationError, "");
												}

												// The server's IMEI replaces the local one. The FCM
												// registration, app settings call and the saved
												// session all use it from here on.
												imei = imeiWs;
											}
										}

										// Valores por defecto de la configuración GPS y de envíos al WS:
										long intervaloGPS = TrackingService.DEFAULT_INTERVALO_REFRESCO_UBICACIONES;
										long intervaloMasRapidoGPS = TrackingService.DEFAULT_MAXIMO_INTERVALO_REFRESCO_UBICACIONES;
										long intervaloEntreEnviosPosicionesWS = TrackingService.DEFAULT_TIMER_ENVIOS_WS_PERIODO;
										int accuracy= TrackingService.DEFAULT_VALOR_ACCURACY_GPS;
									        
										 if(!matriculaVaciaImeiAsignado) {
											 // The configuration is looked up by the typed plate
											 // and only when a plate is assigned. A null reply,
											 // null status or non-success keeps the
											 // TrackingService defaults above.
											 GetConfigMDTVehicleResponse getConfigMDTVehicleResult = Call.wsGetConfigMDTVehicle(vehicleId);
											 
											 if(getConfigMDTVehicleResult != null) {
													ResponseSummary configSummary = getConfigMDTVehicleResult.getResponseSummary();
													
													if(configSummary != null && configSummary.getStatusCode() != null && configSummary.getStatusCode().getValue().equals("Success")) {
														intervaloGPS= getConfigMDTVehicleResult.getIntervalGPS();
														intervaloMasRapidoGPS= getConfigMDTVehicleResult.getFastestIntervalGPS();
														intervaloEntreEnviosPosicionesWS= getConfigMDTVehicleResult.getIntervalWS();
														accuracy= getConfigMDTVehicleResult.getAccuracyGPS();
													}
											 }
										 }
									    
				    			        // Always written, so a failed configuration lookup
				    			        // replaces any earlier session values with the defaults.
				    			        session.setInterval_gps(intervaloGPS);
				    			        session.setFastest_interval_gps(intervaloMasRapidoGPS);
					                    session.setTimerEnviosWsPeriodo(intervaloEntreEnviosPosicionesWS);
					                    session.setAccurarcyGPS(accuracy);
									    
									    // Continuar con el proceso de login:
										vehicleName= login.getVehicleName();
										driverName= login.getDriverName();
										Log.i("vehicleName", vehicleName);
										Log.i("driverName", driverName);
										
									    // Reuses the stored FCM registration ID. When that is
									    // empty, it asks FirebaseInstanceId for the current token.
									    String regid= fcmManager.getRegistrationId();
									    
									    if(regid.isEmpty()) {
									    	regid= FirebaseInstanceId.getInstance().getToken();
									    	Log.i("regid", String.valueOf(regid));
									    }
									    
									    // This summary becomes the task result. A non-success here
									    // fails the whole login in onPostExecute, even though the
									    // earlier steps succeeded.
									    response= Call.setFCMRegistration(vehicle, driver, imei, key, regid);

										if(response.getStatusCode().getValue().equals("Success")) {
									    	Log.i("Sucess", "Success status code of Call.setFCMRegistration(vehicle, driver, imei, key, regid)");
									    	// The ID is stored only after the server accepts it,
									    	// so a rejected token is fetched again on the next
									    	// login.
									    	fcmManager.storeRegistrationId(regid);
									    }	
									    else {
									    	Log.i("Sucess", "NOT Success status code of Call.setFCMRegistration(vehicle, driver, imei, key, regid)");
									    }
									    
									    // A non-success reply is only logged and does not change
									    // response. Login then goes ahead with predefMsgs still
									    // null.
									    SyncAppSettingsResponse getAppSettings= Call.getAppSettings(vehicle, driver, imei, key);									    
									    
									    if(getAppSettings.getResponseSummary().getStatusCode().getValue().equals("Success")) {
									    	Log.i("getAppSettings", "Success on getAppSettings");
									    	AppSettings appSettings= getAppSettings.getAppSettings();				
									    	updatedVersionCode= appSettings.getAppVersion();

											predefMsgs= appSettings.getPredefinedMessages();
									    }  
									    else {
									    	Log.i("getAppSettings", "NOT Success on getAppSettings");
									    }
									}
								}
							}
						}
					}
					
					catch(IOException ex) {
						ex.printStackTrace();
						response = new ResponseSummary(ResponseStatusCode.ServerError, cx.getString(R.string.MsgErr_IOExcepcion));
					}
					catch(XmlPullParserException ex) {
						ex.printStackTrace();
						response= new ResponseSummary(ResponseStatusCode.ServerError, cx.getString(R.string.MsgErr_Parser));
					}	
					catch(Exception ex) {
						ex.printStackTrace();
						response= new ResponseSummary(ResponseStatusCode.ServerError, cx.getString(R.string.MsgErr_Excepcion));
					}
					
					return response;
				}
				
				@Override
				protected void onPostExecute(ResponseSummary response) 
				{						
					setProgressBarIndeterminateVisibility(false);
					if(response != null) {
						// There are three failure dialogs. AuthenticationError whose reason names
						// another device shows login_err01. The private status or ServerError
						// shows the server's reason. Anything else shows the generic wrong-login
						// text.
						if(!response.getStatusCode().getValue().equals("Success")) {
							
							if(response.getStatusCode().getValue().equals("AuthenticationError") && 
									response.getFaultReason().contains("speedDriver está configurado para ejecutarse en otro dispositivo")) {
								CreateDialog(cx, getString(R.string.MsgErr_Title), getString(R.string.login_err01)).show();
							}
							else if(response.getStatusCode().getValue().equals(ID_RESPUESTA_SOLO_PANTALLA) || response.getStatusCode().getValue().equals("ServerError")) {
								CreateDialog(cx, getString(R.string.MsgErr_Title), response.getFaultReason()).show();
							}
							else {
								String errTitle= getString(R.string.MsgErr_Title);
								CreateDialog(cx, errTitle, getString(R.string.MsgErr_WrongLogin)).show();
							}
							
	                        btnLogin.setEnabled(true);
	                    }
						else { 
							// telephoneNumber was copied from the telephone field, which is never
							// assigned in the code shown.
							session.createLoginSession(vehicle, driver, imei, key, vehicleName, driverName, telephoneNumber);
		                    session.setAvailableStatus(true);

							// Predefined messages are stored as two parallel pipe-joined strings,
							// one of texts and one of type codes, only when app settings
							// succeeded.
							if(predefMsgs != null) {
								session.setPredefinedMessages(extractMessageTypesList(predefMsgs));
								session.setPredefinedMessagesIndexes(extractMessageTypesIndexesList(predefMsgs));
							}

							session.setFleetId(fleetId);
							session.setFleetName(fleetName);

							// Opens MainActivity and finishes this activity.
							cargaActivityMain();
						}
					}
					else {
						CreateDialog(cx, getString(R.string.MsgErr_Title), getString(R.string.MsgErr_Excepcion)).show();
						btnLogin.setEnabled(true);
					}
				}
			};

			// The second parameter is "true" or "false", the field's enabled state, which
			// doInBackground parses back with Boolean.valueOf.
			login_task.execute(new String[] {this.txtVehicle.getText().toString(), String.valueOf(this.txtVehicle.isEnabled())});
		}
		else {
			String errTitle= getString(R.string.MsgErr_Title);
			String errMsg= getString(R.string.no_hay_internet);
			CreateDialog(this, errTitle, errMsg).show();
		}
	}
	
	private void cargaActivityMain() {						
		Intent intent= new Intent(getApplicationContext(), MainActivity.class);
		startActivity(intent);
		// Finishing removes the login screen, so back from MainActivity does not return here.
		finish();
	}
		
	/**
	 * Asks the server for the plate linked to the IMEI. A non-empty plate is written into the
	 * field and locks it, and an empty one clears and unlocks it. An exception becomes a
	 * ServerError with an empty plate, and any non-success leaves the field untouched. Locking the
	 * field also turns off Login's consistency check.
	 */
	private void CheckDeviceId()
	{
		AsyncTask<Void, String, CheckDeviceIdResponse> check_device_id_task= new AsyncTask<Void, String, CheckDeviceIdResponse>() {	
			@Override					
			protected void onPreExecute() 
			{		
				super.onPreExecute();
				setProgressBarIndeterminateVisibility(true);
			}
			@Override
			protected CheckDeviceIdResponse doInBackground(Void... params) {
				CheckDeviceIdResponse response= null;
				try {
					response= Call.checkDeviceId(imei);
				}
				catch(Exception ex) {
					ex.printStackTrace();
					ResponseSummary responseSummary= new ResponseSummary(ResponseStatusCode.ServerError, cx.getString(R.string.MsgErr_Excepcion));
					response= new CheckDeviceIdResponse(responseSummary, "");
				}
				return response;
			}
			@Override
			protected void onPostExecute(CheckDeviceIdResponse result) 
			{
				setProgressBarIndeterminateVisibility(false);				
				if(result.getResponseSummary().getStatusCode().getValue().equals("Success")) { 
					TextView txtVehicle= (TextView)findViewById(R.id.txtVehicle);

					if(!result.getVehicleId().isEmpty()) {
						txtVehicle.setText(result.getVehicleId());
						txtVehicle.setEnabled(false);
					}
					else {
						txtVehicle.setText("");
						txtVehicle.setEnabled(true);
					}
                }
            }
		};      

		check_device_id_task.execute();
	}

	/**
	 * Builds but does not show the dialog, so each caller calls show(). Its single accept button
	 * only dismisses it.
	 */
	private static Dialog CreateDialog(Context context, String title, String message)
	{
		return new AlertDialog.Builder(context).
				setIcon(R.drawable.ic_action_warning).
				setTitle(title).
				setMessage(message).
				setPositiveButton(context.getString(R.string.Msg_Aceptar), 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss(); 
						}
				}).
				create();
	}

	/**
	 * Almacena el estado de la actividad actual ACTIVITY si es
	 * que la App está 'abierta'. (LOGIN_ACTIVITY en este caso)
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(session != null)
			session.setActividadActualAbierta(SessionManager.ActividadesApps.LOGIN_ACTIVITY);		
	}

	/**
	 * Modifica el estado de la actividad a NONE_ACTIVITY si es que
	 * la App está minimizada o en segundo plano (sin interacción de usuario)
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		if(session != null) 
			session.setActividadActualAbierta(SessionManager.ActividadesApps.NONE_ACTIVITY);
	}
	
	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() {
	    GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
	    if(googleAPI == null) {
	    	return false;
	    }
	    
	    boolean playServicesInstalled= false;
	    int result = googleAPI.isGooglePlayServicesAvailable(this);
	    
	    if(result == ConnectionResult.SUCCESS)
	    	playServicesInstalled = true;
	    
	    if(!playServicesInstalled) {
	    	if (googleAPI.isUserResolvableError(result)) {
	            googleAPI.getErrorDialog(this, result, 9000).show();
	        } else {
	            Log.i(TAG, "This device is not supported.");
	            finish();
	        }
	    }
	    
	    return playServicesInstalled;
	}
	
	/**
	 * Joins the message texts with '|' and replaces any '|' inside a text with '/', so each
	 * separator splits messages cleanly. For example, "A|B" and "C" give "A/B|C". The trailing
	 * separator is dropped, and an empty array gives "".
	 */
	private String extractMessageTypesList(MessageType[] predefinedMsgs) {
		String textPredefinedMsgs = "";

		for (int i = 0; i < predefinedMsgs.length; i++) {
			String messageText = predefinedMsgs[i].getText();
			messageText = messageText.replace('|', '/');
			textPredefinedMsgs += messageText + '|';
		}

		if(textPredefinedMsgs.endsWith("|"))
			textPredefinedMsgs = textPredefinedMsgs.substring(0, textPredefinedMsgs.length() - 1);

		return textPredefinedMsgs;
	}

	/**
	 * Joins the type codes in the same order as extractMessageTypesList, so position i in both
	 * strings refers to the same message. For example, types 3 and 7 give "3|7".
	 */
	private String extractMessageTypesIndexesList(MessageType[] predefinedMsgs) {
		String textPredefinedMsgs = "";

		for (int i = 0; i < predefinedMsgs.length; i++) {
			textPredefinedMsgs += String.valueOf(predefinedMsgs[i].getType()) + '|';
		}

		if(textPredefinedMsgs.endsWith("|"))
			textPredefinedMsgs = textPredefinedMsgs.substring(0, textPredefinedMsgs.length() - 1);

		return textPredefinedMsgs;
	}

	/**
	 * Para API 29 o superior: Obtiene de SharedPrefs una matrícula que previamente se
	 * almacenó en nuestras preferencias de la aplicación. Devuelve null si es que
	 * no se guardó antes.
	*/
	private String obtenMatriculaLastLoginApi29oMasDePref() {
		String result= null;

		// Below API 29 it returns null without reading preferences, so the field is not
		// pre-filled.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			SharedPreferences prefs = getSharedPreferences(SHARED_PREF_LOGIN, Context.MODE_PRIVATE);

			if (prefs != null) {
				result = prefs.getString(CLAVE_MATRICULA_ANDROID10, null);
			}
		}

		return result;
	}

	/**
	 * Para API 29 o superior: Almacena en SharedPrefs la matrícula del último login.
	 */
	private void guardaMatriculaLastLoginApi29oMasEnPref(String plate) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && plate != null) {
			SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREF_LOGIN, Context.MODE_PRIVATE);

			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(CLAVE_MATRICULA_ANDROID10, plate);
			// commit writes synchronously on the UI thread before the IMEI lookup finishes.
			editor.commit();
		}
	}

	/**
	 * Used only on API 29 or higher. A null or empty reply clears imei and still runs Login. A
	 * reply containing "Token incorrecto" or "Error" clears imei, shows the wrong-login dialog and
	 * stops. Any other reply becomes imei before Login starts.
	 */
	private class GetImeiByPlateToWs extends AsyncTask<String, Void, String> {
		public GetImeiByPlateToWs() { }

		@Override
		protected String doInBackground(String... strings) {
			// Exceptions are printed and leave null, which onPostExecute treats as plate not
			// found.
			String imei = null;
			if (strings != null && strings.length > 0) {
				String plate = strings[0];
				if (plate != null) {
					try {
						imei = Call.wsGetImeiByPlate(plate);
					} catch (Exception ex) {
						System.out.println(ex.getMessage());
					}
				}
			}
			return imei;
		}
		@Override
		protected void onPostExecute(String imei) {
			boolean noDejoSeguirALogin = false;

			if (imei != null && imei.length() > 0) {
				if (imei.contains("Token incorrecto") || imei.contains("Error")) {
					noDejoSeguirALogin = true;
					LoginActivity.this.imei = null;
					String errTitle = getString(R.string.MsgErr_Title);
					String errMsg = getString(R.string.MsgErr_WrongLogin);
					CreateDialog(cx, errTitle, errMsg).show();
				} else {
					LoginActivity.this.imei = imei;
				}
			} else {
				LoginActivity.this.imei = null;
				// Matrícula no encontrada, permito que siga adelante el flujo de login.
			}

			if (!noDejoSeguirALogin) {
				Login();
			}
		}
	}

	/*
	* Este servicio obtiene el tracking status de un vehículo dado el IMEI
	* */
	private class WsGetTrackingStatus extends AsyncTask<String, Integer, GetTrackingStatusResult> {
		public WsGetTrackingStatus() { }

		@Override
		protected GetTrackingStatusResult doInBackground(String... strings) {
			GetTrackingStatusResult gtsResRet = null;
			if (strings != null && strings.length > 0) {
				String imei = strings[0];
				if (imei != null) {
					try {
						gtsResRet = Call.wsGetTrackingStatus(imei);
					} catch (Exception ex) {
						System.out.println(ex.getMessage());
					}
				}
			}

			return gtsResRet;
		}
		@Override
		protected void onPostExecute(GetTrackingStatusResult trackingStatus) {
			if(trackingStatus != null) {
				if(trackingStatus.getResponseSummary() != null
						&& trackingStatus.getResponseSummary().getStatusCode() != null) {
					String statusType= trackingStatus.getResponseSummary().getStatusCode().getValue();

					if (statusType.equals("Success")) {
						session.setHayQueHacerTracking(trackingStatus.isTrackingStatus());
						cargaActivityMain();
					} else {
						String errMsg = null;

						// Statuses other than these three show no dialog, but the session is still
						// logged out below.
						switch (statusType) {
							case "AuthenticationError":
								errMsg = "Tracking status: AuthenticationError";
								break;
							case "ServerError":
								errMsg = "Tracking status: ServerError";
								break;
							case "BadRequest":
								errMsg = "Tracking status: BadRequest";
								break;
							default:
								break;
						}

						if (errMsg != null && errMsg.length() > 0) {
							String errTitle = getString(R.string.MsgErr_Title);
							CreateDialog(cx, errTitle, errMsg).show();
						}

						if(session != null && session.isLoggedIn()) {
							session.logoutSession();
						}
					}
				}
			}
			else {
				String errTitle= getString(R.string.MsgErr_Title);
				String errMsg= "Tracking status login error";
				CreateDialog(getApplicationContext(), errTitle, errMsg).show();

				if(session != null && session.isLoggedIn()) {
					session.logoutSession();
				}
			}
		}
	}
}
