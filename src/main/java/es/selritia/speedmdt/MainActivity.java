/*
 * Serves as the home screen of a logged-in session: it shows the vehicle and driver held by
 * SessionManager and lets an availability switch drive a TrackingService. Turning availability on
 * checks permissions and location settings, starts the service in the foreground and binds to it.
 * The flags estaActivoElServicio, estaEnlazadoElServicio and ordenDeIniciarActualizacionesTracking
 * decide when startLocationUpdates may be called, and turning availability off unbinds and stops
 * the service. Each availability change becomes a status record and events that go to
 * GestorDelBuffer, or wait in pendienteEnviarAlBuffer until the buffer reports it is ready. The
 * binding is dropped in onPause and renewed in onResume, and the menu logout and the SOS button
 * call the web service through background tasks.
 */
package es.selritia.speedmdt;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;

import es.selritia.fcm.CustomFirebaseMessagingService;
import es.selritia.mdtservices.Call;
import es.selritia.mdtservices.ResponseStatusCode;
import es.selritia.mdtservices.ResponseSummary;
import es.selritia.services.TrackingService;
import es.selritia.services.buffer.DatoAEnviar;
import es.selritia.services.buffer.EstadoAEnviar;
import es.selritia.services.buffer.EventoAEnviar;
import es.selritia.services.buffer.GestorDelBuffer;
import es.selritia.services.buffer.IGestorDelBufferEventos;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.xmlpull.v1.XmlPullParserException;

public class MainActivity extends Activity
{
    /**
     * Points at the activity itself, so dialogs built from cx belong to this window and activities
     * started from it use this activity as their context.
     */
    public Context cx = this;
    SessionManager session;
    TextView txtVehicleName, txtDriverName;
    Switch swAvailable;

    /**
     * Static, so it outlives any single instance; onCreate reads it and resets it to false only in
     * the case where it sends the availability status because the switch was already on.
     */
    public static boolean vengoDelLogin;

    private static final String IMEI_KEY_FOR_FIREBASE_ANALYTICS = "imei";
    private static final String USER_KEY_FOR_FIREBASE_ANALYTICS = "userName";


    /**
     * Bundle keys under which onSaveInstanceState stores the service and location-update flags and
     * onRestoreInstanceState reads them back.
     */
    private static final String ATRIBUTO_isActiveLocationsUpdates = "isActiveLocationsUpdates";
    private static final String ATRIBUTO_estaActivoElServicio = "estaActivoElServicio";

    /**
     * Bundle keys for the two permission flags, saved so a recreated instance starts with the
     * grants already recorded before compruebaPermisos runs again.
     */
    private static final String ATRIBUTO_estaDadoPermisoFineLocation = "ATRIBUTO_estaDadoPermisoFineLocation";
    private static final String ATRIBUTO_estaDadoPermisoBackgroundLocation = "ATRIBUTO_estaDadoPermisoBackgroundLocation";

    /**
     * Public bundle key for hayQueHacerTracking; within this class it is used only by the
     * saved-state callbacks.
     */
    public static final String ATRIBUTO_hayQueHacerTracking = "hayQueHacerTracking";


    public static final int MY_RECEIVE_BOOT_COMPLETED=42;
    public static final int MY_PERMISSIONS_REQUEST_CAMARA = 1015;

    /**
     * Request code given to requestPermissions; onRequestPermissionsResult handles only answers
     * carrying this code.
     */
    private static final int ID_MI_SOLICITUD_DE_PERMISOS = 44;
    /**
     * Request code for the location-settings resolution dialog, matched in onActivityResult to
     * rerun preparaElTracking or warn the user.
     */
    private static final int PETICION_CONFIG_UBICACION = 47;

    //Para usar el FireBaseAnalytics
    private FirebaseAnalytics mFirebaseAnalytics;

    //Para la sincronizacion con el TrackingService
    private boolean isActiveLocationsUpdates = false;
    /**
     * Pending order to start location updates once the service is bound and permissions allow it;
     * set by iniciaElServicio before binding and reset to false by
     * iniciaActualizacionesTrackingEnFuncionDePermisos when it acts on it.
     */
    private boolean ordenDeIniciarActualizacionesTracking = false;
    /**
     * True only after onServiceConnected received a non-null service, and set back to false by
     * every unbind path and by onServiceDisconnected.
     */
    private boolean estaEnlazadoElServicio = false;
    /**
     * True from the moment iniciaElServicio starts the service until paraElServicio stops it,
     * independent of binding, so onResume knows whether to bind again.
     */
    private boolean estaActivoElServicio = false;
    /**
     * Set in onServiceConnected and not cleared on unbind, which is why every use also tests
     * estaEnlazadoElServicio before calling into it.
     */
    private TrackingService mService;

    /**
     * Permission flags that gate location updates; compruebaPermisos only ever sets them to true,
     * and only a denial reported in onRequestPermissionsResult sets them to false.
     */
    private boolean estaDadoPermisoFineLocation = false;
    private boolean estaDadoPermisoBackgroundLocation = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        session = new SessionManager(cx);
        if (session!=null && session.isLoggedIn())
        {
            if (session.getVehicleLogin()!=null && session.getDriverNameLogin()!=null) {
                // The Crashlytics user id joins vehicle, driver and IMEI with semicolons, so two
                // separators are always present; with an empty vehicle, driver and IMEI the result
                // is ";;" of length 2 and no id is set, while any text in a part, or a null IMEI
                // concatenated as "null", passes the length check.
                String idUsuario = session.getVehicleLogin() + ";" + session.getDriverNameLogin() + ";" + session.getDeviceIMEI();
                if (idUsuario.length()>2) {
                    FirebaseCrashlytics.getInstance().setUserId(idUsuario);
                }
            }
        }

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        //Para los mensajes de firebase cloud messaging, crea los canales necesarios.
        CustomFirebaseMessagingService.createNotificationChannel(this);

        // Redirects to LoginActivity and returns right after finish, so nothing below touches the
        // layout, the buffer or the service for a user without a session; the Crashlytics and
        // notification-channel setup above still runs in that case.
        if (!session.isLoggedIn())
        {
            // user is not logged in redirect him to LoginActivity Activity
            Intent i = new Intent(cx, LoginActivity.class);
            // Starting LoginActivity Activity
            cx.startActivity(i);
            finish();
            return;
        }

        // Registers the receiver with the static GestorDelBuffer so its eventoBufferListo can
        // later flush pendienteEnviarAlBuffer; the queue is created right after, before any code
        // below can add to it.
        if (receptorEventosDelGestorDelBuffer != null) {
            //Se engancha al receptor de eventos del Gestor del buffer
            GestorDelBuffer.addOnEventReceiver(receptorEventosDelGestorDelBuffer);
        }
        // Wrapped with Collections.synchronizedList so single adds and removes are locked;
        // iterating over it still requires holding the list's own lock, which eventoBufferListo
        // does.
        pendienteEnviarAlBuffer = Collections.synchronizedList(new ArrayList<DatoAEnviar>(1));

        // Must run before setContentView; it enables the indeterminate progress indicator that SOS
        // and WsLogout toggle with setProgressBarIndeterminateVisibility.
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_main);

        txtVehicleName = (TextView) findViewById(R.id.tv_vehicle);
        txtVehicleName.setText(session.getVehicleNameLogin());
        txtDriverName = (TextView) findViewById(R.id.tv_driver);
        txtDriverName.setText(session.getDriverNameLogin());

        swAvailable = (Switch) findViewById(R.id.sw_availability);
        swAvailable.setHighlightColor(Color.GREEN);
        // The saved status is applied before the listener is attached, so restoring it fires no
        // callback; the initial state is handled explicitly after the listener setup instead.
        swAvailable.setChecked(session.getAvailableStatus());
        swAvailable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                // Persists and reports the change only when it differs from the stored status, so
                // a switch set to the value already saved produces no duplicate status or events;
                // the service handling below runs either way.
                if (session.getAvailableStatus() != isChecked)
                {
                    session.setAvailableStatus(isChecked);
                    enviaEstadoYEventoDisponibilidad(isChecked);
                }

                // Switching on prepares permissions and location settings first and then starts
                // the service; the argument only decides whether location updates are ordered once
                // the binding exists, so with hayQueHacerTracking false the service runs without
                // updates.
                if (isChecked)
                {
                    preparaElTracking();
                    if (hayQueHacerTracking)
                    {
                        iniciaElServicio(true);
                    }
                    else
                    {
                        iniciaElServicio(false);
                    }
                } // if (isChecked)
                else
                {
                    // Switching off touches the service only if it was started here, and the web
                    // data is cleared only after paraElServicio has unbound and stopped it.
                    if (estaActivoElServicio)
                    {
                        //Para el servicio y si estaba enlazado se desenlaza
                        paraElServicio();
                        //Una vez que se ha parado todo con el servicio borramos los datos en web
                        borraDatosWebSiHay();
                    } // if (estaActivoElServicio)
                } // else
            }
        });

        // Loaded from the session after the listener is attached and before the initial state is
        // applied; onRestoreInstanceState, which Android calls after onStart, may later replace it
        // with the saved value.
        hayQueHacerTracking = session.getHayQueHacerTracking();
        // Applies the current switch state the same way the listener would, because setChecked ran
        // before the listener existed; in the off branch the web data is cleared even when no
        // service was running.
        if (swAvailable.isChecked())
        {
            preparaElTracking();
            if (hayQueHacerTracking) {
                iniciaElServicio(true);
            }
            else
            {
                iniciaElServicio(false);
            }
        } // if (swAvailable.isChecked())
        else
        {
            if (estaActivoElServicio)
                paraElServicio();
            borraDatosWebSiHay();
        }

        //En este caso si viene del login y está disponible, hay que marcarlo como cambio de estado y generar el evento de disponible
        if (session!=null && swAvailable!=null && vengoDelLogin && swAvailable.isChecked())
        {
            enviaEstadoYEventoDisponibilidad(swAvailable.isChecked());
            vengoDelLogin = false;
        }
    }

    /**
     * Only sessions whose fleet id equals 652 have web data to clear; for any other fleet id, or
     * without a session, nothing happens. The same id selects ServiciesSintaxActivity in
     * launchServices.
     */
    private void borraDatosWebSiHay() {
        if (session!=null)
        {
            if (session.getFleetId()==652)
                ServiciesSintaxActivity.limpiaDatosWeb();
        }
    }

    /**
     * Builds one status record and two events sharing a single UTC timestamp. The order differs by
     * direction: going available queues status, DISPONIBLE, then TRACKING ON when the session
     * tracks; going unavailable queues status, TRACKING OFF when tracking, then FUERA DE SERVICIO,
     * so the tracking event always sits inside the available period.
     */
    private void enviaEstadoYEventoDisponibilidad(boolean disponible) {

        String vehicleCode = session.getVehicleLogin();
        String imei = session.getDeviceIMEI();

        DateTime fechaActual = new DateTime(DateTimeZone.UTC);

        // Without a vehicle code or IMEI nothing is built or queued, and the change stays recorded
        // only in the session.
        if (vehicleCode != null && imei != null )
        {
            EstadoAEnviar dato = new EstadoAEnviar(imei, vehicleCode,fechaActual,disponible,false);
            EventoAEnviar tracking;
            String etiquetaDisponibilidad;
            String etiquetaTracking;
            if (disponible)
            {
                etiquetaTracking = "TRACKING ON";
                etiquetaDisponibilidad = "DISPONIBLE";
            }
            else
            {
                etiquetaTracking = "TRACKING OFF";
                etiquetaDisponibilidad = "FUERA DE SERVICIO";
            }
            tracking = new EventoAEnviar(imei,vehicleCode,fechaActual,etiquetaTracking,false);
            EventoAEnviar disponibilidad = new EventoAEnviar(imei,vehicleCode,fechaActual,etiquetaDisponibilidad,false);

            // A ready buffer takes the items directly, in the order described above.
            if (GestorDelBuffer.getEstaElBufferListoParaEmpezarARecibir())
            {
                GestorDelBuffer.añadeAlBuffer(dato);
                if (disponible) GestorDelBuffer.añadeAlBuffer(disponibilidad);
                if (session.getHayQueHacerTracking()) GestorDelBuffer.añadeAlBuffer(tracking);
                if (!disponible) GestorDelBuffer.añadeAlBuffer(disponibilidad);
            }
            else
            {
                // Items wait in pendienteEnviarAlBuffer in the same order and are moved into the
                // buffer by eventoBufferListo once it reports readiness.
                if (pendienteEnviarAlBuffer!=null)
                {
                    pendienteEnviarAlBuffer.add(dato);
                    if (disponible) pendienteEnviarAlBuffer.add(disponibilidad);
                    if (session.getHayQueHacerTracking()) pendienteEnviarAlBuffer.add(tracking);
                    if (!disponible) pendienteEnviarAlBuffer.add(disponibilidad);
                }
                // The load is requested on every call made while the buffer is not ready, and even
                // if the queue does not exist yet.
                GestorDelBuffer.cargaElBufferAsync(getApplicationContext());
            }
        } // if (vehicleCode != null && imei != null)
    } // private void enviaEstadoYEventoDisponibilidad(boolean disponible)

    /**
     * Saves the service and permission flags so a recreated instance knows a service is still
     * running; the binding flag is not saved because a binding does not outlive the instance, and
     * onResume rebinds when estaActivoElServicio comes back true.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(ATRIBUTO_hayQueHacerTracking, hayQueHacerTracking);
        outState.putBoolean(ATRIBUTO_estaActivoElServicio, estaActivoElServicio);
        outState.putBoolean(ATRIBUTO_isActiveLocationsUpdates, isActiveLocationsUpdates);

        outState.putBoolean(ATRIBUTO_estaDadoPermisoFineLocation, estaDadoPermisoFineLocation);
        outState.putBoolean(ATRIBUTO_estaDadoPermisoBackgroundLocation, estaDadoPermisoBackgroundLocation);
    }

    /**
     * Runs after onCreate, so the values it restores replace those onCreate derived, including
     * hayQueHacerTracking read from the session; getBoolean yields false for any key missing from
     * the bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        hayQueHacerTracking = savedInstanceState.getBoolean(ATRIBUTO_hayQueHacerTracking);
        estaActivoElServicio = savedInstanceState.getBoolean(ATRIBUTO_estaActivoElServicio);
        isActiveLocationsUpdates = savedInstanceState.getBoolean(ATRIBUTO_isActiveLocationsUpdates);

        estaDadoPermisoFineLocation = savedInstanceState.getBoolean(ATRIBUTO_estaDadoPermisoFineLocation);
        estaDadoPermisoBackgroundLocation = savedInstanceState.getBoolean(ATRIBUTO_estaDadoPermisoBackgroundLocation);
    }

    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Location intervals in milliseconds for LocationRequest: updates are wanted every 10 s and
     * accepted no faster than every 5 s.
     */
    public static final int INTERVALO_REFRESCO_UBICACIONES = 10000;
    public static final int MAXIMA_FRECUENCIA_UBICACIONES = 5000;
    private LocationCallback locationCallback;
    private LocationRequest locationRequest;

    /**
     * Queue for status and events produced while GestorDelBuffer is not ready; null until onCreate
     * creates it, hence the null checks before each add.
     */
    private List<DatoAEnviar> pendienteEnviarAlBuffer = null;

    /**
     * Reuses one location client across calls. compruebaPermisos may act on a start order left
     * pending, and only when the session tracks is a location request built and checked against
     * the device settings. Because the listener and onCreate call this before iniciaElServicio, a
     * fresh start order is acted on later in onServiceConnected rather than here.
     */
    private void preparaElTracking()
    {
        if(fusedLocationClient == null)
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        compruebaPermisos();

        //Crea el nivel de exactitud con el que va a pedir las ubicaciones si hay que hacer tracking.
        if (session!=null && session.getHayQueHacerTracking())
        {
            createLocationRequest();
            // Permite que nos muestre un dialogo para pedir al usuario que active en la configuración el servicio de ubicación
            compruebaLocationRequest();
        }
    }



    /**
     * Pide a la aplicación ser añadida a la lista blanca de aplicaciones del optimizador de la Batería.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void pideAñadirAppAListaBlancaDelOptimizadorDeBateria() {
        // Runs on every service start; the system dialog opens only on API 23 and above and only
        // while the app is not yet exempt, and any failure is reported to Crashlytics instead of
        // being thrown, so the service start that follows still happens.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent intent = new Intent();
                String packageName = getPackageName();
                PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
                // Si ya esta añadido a la lista blanca entonces no hace nada
                if (pm!=null && !pm.isIgnoringBatteryOptimizations(packageName)) {
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + packageName));
                    startActivity(intent);
                }
            }
        }
        catch (Exception e)
        {
            FirebaseCrashlytics.getInstance().log("MainActivity error en  pideAñadirAppAListaBlancaDelOptimizadorDeBateria()");
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }


    private void iniciaElServicio(boolean iniciarActualizaciones)
    {
        pideAñadirAppAListaBlancaDelOptimizadorDeBateria();
        Intent serviceIntent = new Intent(this, TrackingService.class);
        // The service is started before binding so it keeps running after unbind; from Android O
        // on it must be started as a foreground service, which obliges the service to call
        // startForeground soon after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Para Android Oreo y superiores iniciaElServicio utilizando startForegroundService(serviceIntent)
            startForegroundService(serviceIntent);
        } else {
            // Para el resto continua con el startService()
            startService(serviceIntent);
        }
        estaActivoElServicio = true;
        // Not yet bound: the update order is stored and acted on in onServiceConnected. Already
        // bound: true starts updates at once, while false changes nothing, so updates already
        // running are not stopped.
        if (!estaEnlazadoElServicio)
        {
            if (iniciarActualizaciones)
                this.ordenDeIniciarActualizacionesTracking = true;
            else
                this.ordenDeIniciarActualizacionesTracking = false;
            this.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
        }
        else if (iniciarActualizaciones)
        {
            iniciaActualizacionesDeTracking();
        }
    }

    private void paraElServicio()
    {
        Intent serviceIntent = new Intent(this, TrackingService.class);

        // Acts only when the service is both bound and started; in any other state no call is made
        // and the flags are left as they are. The service is told the stop comes from the app
        // before the binding is dropped, then it is unbound and stopped, with each flag cleared
        // right after its step.
        if (estaEnlazadoElServicio && estaActivoElServicio)
        {
            if (mService!=null)
                mService.setOrdenDePararServicioLanzadaPorApp(true);
            this.unbindService(connection);
            this.estaEnlazadoElServicio = false;
            this.stopService(serviceIntent);
            this.estaActivoElServicio = false;
        }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a remaining binding so the connection does not outlive the activity; the started
        // service itself is not stopped here. unbindService throws when the connection is not
        // registered, which is printed and ignored.
        if (estaEnlazadoElServicio)
            try
            {
                this.unbindService(connection);
                this.estaEnlazadoElServicio = false;
            }
            catch (Exception e){System.out.println(e.getMessage());}
    }
    @Override
    public void onPause()
    {
        super.onPause();

        // Unbinding here does not stop the service, which was also started with startService;
        // onResume binds again while estaActivoElServicio is true.
        if (estaEnlazadoElServicio && mService!=null)
        {
            try
            {
                //Se desenlaza y en el onResume de este activity, cuando vuelva a estar en foreground, vuelve a enlazar.
                this.unbindService(connection);
                this.estaEnlazadoElServicio = false;
            }
            catch (Exception e){System.out.println(e.getMessage());}

        }

        // Tells the session that no activity of the app is in the foreground; onResume sets it
        // back to MAIN_ACTIVITY.
        if (session!=null)
            session.setActividadActualAbierta(SessionManager.ActividadesApps.NONE_ACTIVITY);

    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Rebinds only a started service; estaEnlazadoElServicio turns true later in
        // onServiceConnected, and a start order still pending at that point is acted on there.
        if (!estaEnlazadoElServicio)
        {
            if (estaActivoElServicio)
            {
                try
                {
                    //Empezamos enlazando de nuevo con el servicio.
                    Intent serviceIntent = new Intent(this, TrackingService.class);
                    this.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
                }
                catch (Exception e){System.out.println(e.getMessage());}
            }
        }

        if (session!=null)
            session.setActividadActualAbierta(SessionManager.ActividadesApps.MAIN_ACTIVITY);

    }

    private void iniciaActualizacionesDeTracking() {
        if ( estaActivoElServicio)
        {
            // Fine location is always needed; background location counts only from Android Q on.
            // For example, on API 28 a granted fine location is enough, while on API 29 fine
            // location without background location leaves permisosOK false and no updates start.
            boolean permisosOK = estaDadoPermisoFineLocation && ((Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q && estaDadoPermisoBackgroundLocation) || Build.VERSION.SDK_INT<Build.VERSION_CODES.Q);
            if (permisosOK && estaEnlazadoElServicio && mService!=null)
                mService.startLocationUpdates();
        }
    }

    /**
     * Stops updates only through a bound, started service; in any other state it does nothing.
     */
    private void paraLasActualizacionesDeTracking() {
        //Para la actualización de las ubicaciones del servicio si las estaba enviando.
        if (estaActivoElServicio && estaEnlazadoElServicio && mService!=null)
            mService.stopLocationUpdates();
    }


    private void compruebaLocationRequest() {
        // Runs only when createLocationRequest has built a request, which happens only for
        // sessions that track. The settings check is asynchronous and its outcome arrives in the
        // listener below.
        if(locationRequest != null) {
            // Para poder ajustar el nivel de configuración con respecto al GPS o localización
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            SettingsClient settingsClient = LocationServices.getSettingsClient(this);
            Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(builder.build());

            task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
                @Override
                public void onComplete(Task<LocationSettingsResponse> task) {

                    try {
                        // getResult(ApiException.class) rethrows a failed task's ApiException so
                        // its status code can be examined; reaching the next line means the
                        // settings already satisfy the request.
                        LocationSettingsResponse response = task.getResult(ApiException.class);
                        // Los ajustes de ubicación satisfacen los requisitos
                        pideLaUltimaUbicacion();


                    } catch (ApiException exception) {
                        switch (exception.getStatusCode()) {
                            // A resolvable failure opens the system dialog asking the user to
                            // enable location, and the answer returns to onActivityResult under
                            // PETICION_CONFIG_UBICACION. Failures to launch it, or an exception
                            // that is not resolvable, are swallowed and the flow ends there.
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                // Error de configuración: se muestra el diálogo de configuración al usuario
                                try {
                                    // Cast a un subtipo ResolvableApiException
                                    ResolvableApiException resolvable = (ResolvableApiException) exception;
                                    // Muestra el dialogo con startResolutionForResult y el resultado llega a onActivityResult()
                                    resolvable.startResolutionForResult(MainActivity.this, PETICION_CONFIG_UBICACION);
                                } catch (IntentSender.SendIntentException sendEx) { ;
                                }catch (ClassCastException cce) { ; }
                                break;

                            // Settings that cannot be changed from the app, and any other status
                            // code, end the check with no further action.
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                // No hay forma de corregir los ajustes de ubicación desde la app.
                                break;
                        }
                    }
                }
            });
        }
    } // private void compruebaLocationRequest() {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the location-settings resolution is handled: a confirmed change reruns
        // preparaElTracking, repeating the permission and settings checks, and a refusal only
        // shows a toast, leaving tracking without location.
        switch (requestCode) {
            case PETICION_CONFIG_UBICACION:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        preparaElTracking();
                        break;
                    case Activity.RESULT_CANCELED:
                        Toast.makeText(this, "Sino activas la ubicación no se puede hacer el tracking", Toast.LENGTH_LONG).show();
                        break;
                }
                break;
        }
    } // protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    /**
     * Inicializa las variables del request que pide y controla la configuración del
     * lugar para poder utilizar la ubicación
     */
    protected void createLocationRequest() {
        // A fresh request replaces the previous one on each call, using the intervals above in
        // milliseconds and high-accuracy priority.
        locationRequest = LocationRequest.create();
        locationRequest.setInterval(INTERVALO_REFRESCO_UBICACIONES);
        locationRequest.setFastestInterval(MAXIMA_FRECUENCIA_UBICACIONES);
        //LocationRequest.PRIORITY_HIGH_ACCURACY: Es la mejor ubicación posible que se
        //determina utilizando tanto la ubicación de la red, como el GPS.
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /* Método que pide la última posición conocida. */
    private void pideLaUltimaUbicacion() {

        // Creates the client if preparaElTracking has not, and returns without asking when neither
        // fine nor coarse location is granted. Registering the listener with the activity ties it
        // to this activity's lifecycle, so it is removed when the activity stops.
        if(fusedLocationClient == null)
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        if (fusedLocationClient!=null) {

            //se comprueba que los permisos están activados
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)
            {
                return;
            }
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(this, new OnSuccessListener<Location>()
                    {
                        @Override
                        public void onSuccess(Location location) {
                        }
                    });
        }
    } // private void pideLaUltimaUbicacion() {






    //Conexión con el servicio de actualizaciones
    private ServiceConnection connection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName className,IBinder service)
        {
            // Este método es llamado cuando se realiza la conexión con el servicio
            TrackingService.LocalBinder binder = (TrackingService.LocalBinder) service;
            // The binder is cast to TrackingService.LocalBinder, which holds only for a service in
            // this process. The bound flag turns true only with a non-null service, and only then
            // is a pending start order attempted, subject to the granted permissions.
            if (binder!=null)
            {
                mService = binder.getService();
                if (mService!=null)
                {
                    //Indicamos que estamos enlazados con el servicio.
                    estaEnlazadoElServicio = true;
                    if (ordenDeIniciarActualizacionesTracking)
                        iniciaActualizacionesTrackingEnFuncionDePermisos();
                }
                else
                    estaEnlazadoElServicio = false;
            }
            else
                estaEnlazadoElServicio = false;
        }

        // Called when the connection to the service is lost, not after a normal unbindService, so
        // the unbind paths clear the flag themselves.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Cuando el servicio se desconecta inesperadamente se llama a este método.
            //Indicamos que ya no estamos enlazados con él.
            estaEnlazadoElServicio = false;
        }
    };// ServiceConnection connection = new ServiceConnection()




    /**
     * Copy of the session's tracking setting used by the switch listener and onCreate to choose
     * the iniciaElServicio argument; it is loaded in onCreate and kept across recreation through
     * the saved state, while preparaElTracking and enviaEstadoYEventoDisponibilidad read the
     * session directly.
     */
    private boolean hayQueHacerTracking = false;



    private void compruebaPermisos()
    {
        //Se comprueban los permisos y se piden los que falten
        List<String> permisos = new ArrayList<>(1);

        // Fine location and activity recognition are checked only for sessions that track;
        // RECEIVE_BOOT_COMPLETED is checked always, and background location on Android Q and later
        // regardless of tracking.
        if (session!=null && session.getHayQueHacerTracking()) {
            //Si debe hacer el tracking comprueba si tiene activo el de ubicación
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                this.estaDadoPermisoFineLocation = true;
            else {
                permisos.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
            }

            // Solo para Android >= Q que pida el permiso de reconocimiento de la actividad
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
                // Compruebo si está dado el permiso de reconocimiento de la actividad.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
                    permisos.add(android.Manifest.permission.ACTIVITY_RECOGNITION);
                }
            }
        } // if (session!=null && session.getHayQueHacerTracking()) {

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.RECEIVE_BOOT_COMPLETED) != PackageManager.PERMISSION_GRANTED) {
            permisos.add(android.Manifest.permission.RECEIVE_BOOT_COMPLETED);
        }


        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
            //En Android >= Q hace falta el permiso de ubicación en background.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED)
                this.estaDadoPermisoBackgroundLocation = true;
            else {
                permisos.add(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }
        }

        //Si hay algún permiso por pedir
        if (permisos.size()>0)  {
            // All missing permissions go out in a single request under
            // ID_MI_SOLICITUD_DE_PERMISOS. The answer arrives later in onRequestPermissionsResult,
            // so the start attempt right after works only with permissions granted before this
            // call; ACTIVITY_RECOGNITION has no case there and its answer is not recorded.
            ActivityCompat.requestPermissions(this, permisos.toArray(new String[permisos.size()]), ID_MI_SOLICITUD_DE_PERMISOS);
        }

        //Inicia las actualizaciones si los permisos ya dados lo permiten.
        iniciaActualizacionesTrackingEnFuncionDePermisos();

    } // private void compruebaPermisos()

    /**
     * Acts only on a pending order. The order is cleared just before
     * iniciaActualizacionesDeTracking is called, so it is consumed once, and that call still needs
     * a started, bound service. When the permissions are missing the order stays pending for a
     * later grant or service connection.
     */
    private void iniciaActualizacionesTrackingEnFuncionDePermisos() {
        boolean permisosOK;
        if(this.ordenDeIniciarActualizacionesTracking)
        {
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
                permisosOK = this.estaDadoPermisoBackgroundLocation && this.estaDadoPermisoFineLocation;
                if (permisosOK) {
                    this.ordenDeIniciarActualizacionesTracking = false;
                    iniciaActualizacionesDeTracking();
                }
            } else {
                permisosOK = this.estaDadoPermisoFineLocation;
                if (permisosOK) {
                    this.ordenDeIniciarActualizacionesTracking = false;
                    iniciaActualizacionesDeTracking();
                }
            }
        }
    } // private void iniciaActualizacionesTrackingEnFuncionDePermisos()





    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        //Para procesar los permisos que devuelve la ventana emergente
        // del control de permisos cuando se le pide alguno

        if (requestCode == ID_MI_SOLICITUD_DE_PERMISOS) {

            String permiso = "";

            // permissions and grantResults are parallel arrays read by the same index, and an
            // interrupted request leaves both empty so nothing runs. On Android Q with fine and
            // background location in one answer, the fine grant finds background still false and
            // starts nothing, and the background grant then sees both true and starts updates if
            // an order is pending.
            for (int i = 0; i < permissions.length; i++)
            {
                permiso = permissions[i];
                if (permiso!=null)
                {
                    switch (permiso)
                    {
                        // A denied camera permission only shows a message from resources; a
                        // granted one needs no action here.
                        case android.Manifest.permission.CAMERA:
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                            {
                            }
                            else {
                                //Permiso denegado:
                                String mensaje = cx.getString(R.string.toast_camera_1);
                                if (mensaje != null)
                                {
                                    Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_LONG).show();
                                }
                            }
                            break;
                        case android.Manifest.permission.RECEIVE_BOOT_COMPLETED:
                            // No se hace caso por el momento al resultado
                            break;

                        // Each location grant records its flag and retries the pending start; a
                        // denial shows a toast and clears the flag, so later start attempts keep
                        // failing until a new grant arrives.
                        case android.Manifest.permission.ACCESS_FINE_LOCATION:
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                            {
                                this.estaDadoPermisoFineLocation = true;
                                iniciaActualizacionesTrackingEnFuncionDePermisos();
                            }
                            else {
                                Toast.makeText(this, "No se dió permiso de localización el servicio no podrá funcionar bien.", Toast.LENGTH_LONG).show();
                                this.estaDadoPermisoFineLocation = false;
                            }
                            break;

                        case android.Manifest.permission.ACCESS_BACKGROUND_LOCATION:

                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                            {
                                this.estaDadoPermisoBackgroundLocation = true;
                                iniciaActualizacionesTrackingEnFuncionDePermisos();
                            }
                            else {
                                Toast.makeText(this, "No se dió permiso Background", Toast.LENGTH_LONG).show();
                                this.estaDadoPermisoBackgroundLocation = false;
                            }
                            break;

                    } // switch (permiso)
                } // if (permiso!=null)

            } // for (int i = 0; i < permissions.length; i++)

        } // if (requestCode == ID_MI_SOLICITUD_DE_PERMISOS)
    } // public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)



    // Cuando se pulsa atrás se cierran todas las actividades de la tarea.
    @Override
    public void onBackPressed() {
        // finishAffinity closes every activity of this task instead of going back; the started
        // service is not stopped by this.
        finishAffinity();
    }

    // Definiendo el menú y las acciones a realizar
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Logout needs connectivity: with a connection the user confirms in a dialog that cannot
        // be cancelled by back or an outside tap, and Logout checks the connection again; without
        // one only an error dialog appears. Returning true marks the item as handled.
        int id = item.getItemId();
        if (id == R.id.action_logout) {
            if (Utilidades.hayConexionAInternet(cx))
            {
                AlertDialog.Builder logoutDialog= new AlertDialog.Builder(cx);
                logoutDialog.setTitle(cx.getString(R.string.Msg_Logout_Title));
                logoutDialog.setMessage(cx.getString(R.string.Msg_Logout_Text));
                logoutDialog.setIcon(R.drawable.ic_action_warning);
                logoutDialog.setCancelable(false);
                logoutDialog.setPositiveButton(cx.getString(R.string.Msg_Yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // El proceso de desconexión
                        Logout();
                    }});
                logoutDialog.setNegativeButton(cx.getString(R.string.Msg_No), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Ninguna acción
                        dialog.cancel();
                    }});
                logoutDialog.create().show();
            }
            else {
                CreateDialog(this, getString(R.string.MsgErr_Title), getString(R.string.no_hay_internet)).show();
            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each launcher logs a select-item analytics event naming its section before opening the
     * matching activity.
     */
    public void launchMessages(View view)
    {
        generaReportSelectItemFirebaseAnalytics("mensajes");
        Intent messagesActivity;
        messagesActivity = new Intent(cx, MessagesActivity.class);
        cx.startActivity(messagesActivity);
    }

    public void launchServices(View view)
    {
        generaReportSelectItemFirebaseAnalytics("servicios");
        Intent servicesActivity;
        if (session!=null) {
            // The fleet id 652 opens ServiciesSintaxActivity, matching the web-data cleanup in
            // borraDatosWebSiHay; any other fleet opens ServicesActivity, and without a session
            // nothing opens.
            if (session.getFleetId()==652) servicesActivity = new Intent(this, ServiciesSintaxActivity.class);
            else servicesActivity = new Intent(this, ServicesActivity.class);
            startActivity(servicesActivity);
        }
    }

    public void launchRefuelings(View view)
    {
        generaReportSelectItemFirebaseAnalytics("repostajes");
        Intent refuelingsActivity;
        refuelingsActivity = new Intent(cx, RefuelingsActivity.class);
        cx.startActivity(refuelingsActivity);
    }

    public void generaReportSelectItemFirebaseAnalytics(String nombreItem)
    {
        // Null or empty names log nothing; the IMEI and driver name are attached only when a
        // session exists, alongside the item name as the list-name parameter.
        if (nombreItem!=null && nombreItem.length()>0)
        {
            Bundle params = new Bundle();
            if (session!=null) {
                params.putString(IMEI_KEY_FOR_FIREBASE_ANALYTICS, session.getDeviceIMEI());
                params.putString(USER_KEY_FOR_FIREBASE_ANALYTICS, session.getDriverNameLogin());
            }
            params.putString(FirebaseAnalytics.Param.ITEM_LIST_NAME, nombreItem);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, params);
        }
    }

    /**
     * The confirmation uses a custom layout; declining only logs, and confirming builds the SOS
     * text from two string resources, three spaces and the driver's stored telephone number, then
     * hands it to SOS.
     */
    public void askSOS(View view)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(cx);
        LayoutInflater inflater = LayoutInflater.from(cx);
        final View dialog_view = inflater.inflate(R.layout.alertview_sos, null);
        builder.setView(dialog_view);

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.e("negative", "Negative button was clicked");
            }
        });

        builder.setPositiveButton("Sí, continuar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                //This will execute when user taps OK button
                String textSOS = getString(R.string.sos_body_title)+"   "+getString(R.string.sos_body_telephone)+" "+session.getTelephoneNumberLogin();
                SOS(textSOS);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void SOS(String texto)
    {
        // The web call runs off the main thread, while onPreExecute and onPostExecute run on the
        // main thread and toggle the progress indicator enabled in onCreate.
        AsyncTask<String , String , ResponseSummary> task = new AsyncTask<String , String , ResponseSummary>()
        {
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                setProgressBarIndeterminateVisibility(true);
            }

            @Override
            protected ResponseSummary doInBackground(String ... datos)
            {
                // Every exception is turned into a ServerError summary with a localized message,
                // so onPostExecute receives a summary carrying a fault reason instead of an
                // exception.
                try
                {
                    return Call.sendMessage(
                            session.getVehicleLogin(),
                            session.getDriverLogin(),
                            session.getDeviceIMEI(),
                            session.getCredentialsKey(),
                            datos[0]);
                }
                catch (IOException e)
                {
                    // IOException: (ex de conexión) The request failed: It may be caused by a system error (e.g. No connection).
                    e.printStackTrace();
                    return new ResponseSummary(ResponseStatusCode.ServerError,cx.getString(R.string.MsgErr_IOExcepcion));
                } catch (XmlPullParserException e) {
                    // XmlPullParserException: It could be produced by a corrupt XML response.
                    e.printStackTrace();
                    return new ResponseSummary(ResponseStatusCode.ServerError,cx.getString(R.string.MsgErr_Parser));
                }
                catch (Exception e)
                {
                    // Excepción no controlada dentro de try-catch.
                    e.printStackTrace();
                    return new ResponseSummary(ResponseStatusCode.ServerError,cx.getString(R.string.MsgErr_Excepcion));
                }

            }

            @Override
            protected void onPostExecute(ResponseSummary responseSummary) {
                // Success is detected by comparing the status code's value with the string
                // "Success"; any other value shows the fault reason in an error dialog, while
                // success shows a dialog with the telephone number from the session.
                setProgressBarIndeterminateVisibility(false);

                // si el estado de la respuesta es distinta a Success => ERROR
                if (!responseSummary.getStatusCode().getValue().equals("Success")) {

                    Dialog dialog;
                    dialog = CreateDialog(cx, getString(R.string.MsgErr_Title), responseSummary.getFaultReason());
                    dialog.show();
                } else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(cx);
                    LayoutInflater inflater = LayoutInflater.from(cx);
                    View dialog_view = inflater.inflate(R.layout.alertview_sos_send, null);
                    builder.setView(dialog_view);

                    final TextView textView = (TextView) dialog_view.findViewById(R.id.textview_telephone);
                    textView.setText(session.getTelephoneNumberLogin());

                    // Add action buttons
                    builder.setPositiveButton(getString(R.string.Msg_Aceptar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            } // protected void onPostExecute(ResponseSummary responseSummary)

        }; // AsyncTask<String , String , ResponseSummary> task() -> doInBackground


        // The text becomes datos[0] in doInBackground.
        task.execute(texto);

    } // private void SOS(String texto)

    private void Logout()
    {
        // Without connectivity the whole logout is skipped, leaving the session and service
        // untouched and showing an error dialog instead.
        if (Utilidades.hayConexionAInternet(this))
        {
            // deleteInstanceId blocks on network I/O, so it runs on its own thread; its failure is
            // only reported to Crashlytics, and the logout continues on this thread without
            // waiting for it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        FirebaseInstanceId.getInstance().deleteInstanceId();
                    } catch (IOException e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().log("MainActivity error en WsLogout.onPreExecute() al intentar ejecutar la línea de borrado de id del firebase de: FirebaseInstanceId.getInstance().deleteInstanceId() ");
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }).start();


            // Only a bound, started service is shut down here: its periodic web-service sends stop
            // first, then, if the driver was available, TRACKING OFF (for tracking sessions) and
            // FUERA DE SERVICIO are queued in the order enviaEstadoYEventoDisponibilidad uses,
            // without a status record, and finally paraElServicio unbinds and stops it.
            if (estaEnlazadoElServicio && estaActivoElServicio) {
                //Primero paramos las comunicaciones periodicas del servicio
                if (mService!=null) {
                    mService.paraTimerEnviosAlWs();
                }
                //Si estaba disponible se generan directamente los eventos de fuera de servicio.
                if (swAvailable!=null && swAvailable.isChecked()) {

                    if (session!=null) {
                        String vehicleCode = session.getVehicleLogin();
                        String imei = session.getDeviceIMEI();
                        DateTime fechaActual = new DateTime(DateTimeZone.UTC);

                        EventoAEnviar tracking = new EventoAEnviar(imei, vehicleCode,fechaActual,"TRACKING OFF",false);
                        EventoAEnviar disponibilidad = new EventoAEnviar(imei, vehicleCode,fechaActual,"FUERA DE SERVICIO",false);

                        // Same routing as enviaEstadoYEventoDisponibilidad: straight into a ready
                        // buffer, otherwise into pendienteEnviarAlBuffer with a load request.
                        if(GestorDelBuffer.getEstaElBufferListoParaEmpezarARecibir()) {
                            if (session.getHayQueHacerTracking()) GestorDelBuffer.añadeAlBuffer(tracking);
                            GestorDelBuffer.añadeAlBuffer(disponibilidad);
                        }
                        else {
                            if (pendienteEnviarAlBuffer!=null) {
                                if (session.getHayQueHacerTracking()) pendienteEnviarAlBuffer.add(tracking);
                                pendienteEnviarAlBuffer.add(disponibilidad);
                            }
                            GestorDelBuffer.cargaElBufferAsync(getApplicationContext());
                        }
                    }
                }
                //Para el servicio y si estaba enlazado se desenlaza

                paraElServicio();
            } // if (estaEnlazadoElServicio && estaActivoElServicio) {

            // Una vez que se ha parado todo con el servicio borramos los datos en web si había
            borraDatosWebSiHay();

            // cancelAll removes every notification this app has posted.
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager!=null){
                notificationManager.cancelAll();
            }

            //Guarda los datos de la sesión antes de borrarla para poder hacer el logout.
            String[] tramaEnviada = new String[4];
            // The credentials are copied before logoutSession runs, in the order vehicle, driver,
            // IMEI and key that WsLogout.doInBackground expects.
            tramaEnviada[0] = session.getVehicleLogin();
            tramaEnviada[1] = session.getDriverLogin();
            tramaEnviada[2] = session.getDeviceIMEI();
            tramaEnviada[3] = session.getCredentialsKey();

            session.logoutSession();


            //Saca el logout pasándole los parametros que venían en el session
            new WsLogout().execute(tramaEnviada);


        }
        else
        {
            Dialog dialog = CreateDialog(this, getString(R.string.MsgErr_Title), getString(R.string.no_hay_internet));
            dialog.show();
        }
    } // private void Logout()

    /**
     * Static so it can be built from any context; the dialog is returned unshown, and its single
     * accept button just dismisses it.
     */
    private static Dialog CreateDialog(Context context, String title, String message) {
        // Crear AlertDialog builder
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setIcon(R.drawable.ic_action_warning);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(context.getString(R.string.Msg_Aceptar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return alertDialog.create();
    }

    /**
     * Same construction as CreateDialog but with the send icon.
     */
    private static Dialog CreateDialogSOSConfirmation(Context context, String title, String message) {
        // Crear AlertDialog builder
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setIcon(R.drawable.ic_action_send);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(context.getString(R.string.Msg_Aceptar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return alertDialog.create();
    }

    private class WsLogout extends AsyncTask<String, String, ResponseSummary>
    {

        private String vehicle;
        private String driver;
        private String imei;
        private String appKey;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            setProgressBarIndeterminateVisibility(true);
        }

        @Override
        protected ResponseSummary doInBackground(String ... params)
        {
            // Expects at least four values in the order vehicle, driver, IMEI, key and returns
            // null with fewer. Any exception becomes a ServerError summary, so the result is
            // non-null whenever the call is attempted.
            if (params!=null && params.length>=4) {
                vehicle = params[0];
                driver = params[1];
                imei = params[2];
                appKey = params[3];

                try
                {
                    return Call.loginLogoutDriverAndVehicle(
                            vehicle,
                            driver,
                            imei,
                            appKey,
                            true,
                            "",
                            0.0,"").getResponseSummary();
                } catch (IOException e) {
                    // IOException: (ex de conexión) The request failed: It may be caused by a system error (e.g. No connection).
                    e.printStackTrace();
                    return new ResponseSummary(ResponseStatusCode.ServerError,getApplicationContext().getString(R.string.MsgErr_IOExcepcion));
                } catch (XmlPullParserException e) {
                    // XmlPullParserException: It could be produced by a corrupt XML response.
                    e.printStackTrace();
                    return new ResponseSummary(ResponseStatusCode.ServerError,getApplicationContext().getString(R.string.MsgErr_Parser));
                } catch (Exception e) {
                    // Excepción no controlada dentro de try-catch.
                    e.printStackTrace();
                    return new ResponseSummary(ResponseStatusCode.ServerError,getApplicationContext().getString(R.string.MsgErr_Excepcion));
                }

            }
            return null;
        } // protected ResponseSummary doInBackground(String ... params)

        @Override
        protected void onPostExecute(ResponseSummary responseSummary)
        {
            setProgressBarIndeterminateVisibility(false);

            // Success and failure both lead back to login; only the null from too few parameters
            // keeps this activity open, with the progress indicator hidden.
            if (responseSummary != null)
            {
                // Con o sin éxito del logout se vuelve al LoginActivity
                Intent loginActivity = new Intent(cx, LoginActivity.class);
                cx.startActivity(loginActivity);
                finish();
            }

        } // protected void onPostExecute(ResponseSummary responseSummary)

    } // private class WsLogout extends AsyncTask<String, String, ResponseSummary>





    //Ciclo de vida del Buffer
    private IGestorDelBufferEventos receptorEventosDelGestorDelBuffer = new IGestorDelBufferEventos()
    {
        // Only readiness matters to this activity; serialization and deserialization outcomes are
        // ignored.
        @Override
        public void eventoBufferDeserializado(boolean deserializado) {
        }

        @Override
        public void eventoBufferSerializado(boolean serializado) {
        }

        // Moves queued items into the buffer while holding the list's lock, as iterating over a
        // synchronized list requires. An item is removed only when añadeAlBuffer returns true, so
        // rejected items and null entries stay queued for the next ready event. For example, with
        // status, DISPONIBLE and TRACKING ON queued and DISPONIBLE rejected, only DISPONIBLE
        // remains.
        @Override
        public void eventoBufferListo()
        {
            //Lo que no se pudo enviar al Buffer porque no estaba listo se añade ahora que avisa de que sí lo está.
            if(pendienteEnviarAlBuffer!=null)
            {
                synchronized (pendienteEnviarAlBuffer)
                {
                    if (pendienteEnviarAlBuffer.size()>0)
                    {
                        Iterator<DatoAEnviar> it = pendienteEnviarAlBuffer.iterator();
                        while (it.hasNext())
                        {
                            DatoAEnviar dataPendiente = it.next();
                            if (dataPendiente!=null )
                            {
                                if (GestorDelBuffer.añadeAlBuffer(dataPendiente))
                                    it.remove();
                            }
                        }//fin del while

                    }
                }
            }

        }
    };







}
