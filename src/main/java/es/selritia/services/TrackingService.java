package es.selritia.services;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.ActivityCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import es.selritia.mdtservices.Call;
import es.selritia.mdtservices.ResponseDataSummary;
import es.selritia.mdtservices.ResponseStatusCode;
import es.selritia.mdtservices.ResponseSummary;
import es.selritia.services.buffer.DatoAEnviar;
import es.selritia.services.buffer.EstadoAEnviar;
import es.selritia.services.buffer.EventoAEnviar;
import es.selritia.services.buffer.GestorDelBuffer;
import es.selritia.services.buffer.IGestorDelBufferEventos;
import es.selritia.services.buffer.PosicionAEnviar;
import es.selritia.speedmdt.MainActivity;
import es.selritia.speedmdt.R;
import es.selritia.speedmdt.SessionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class TrackingService extends Service {

    public static final boolean MODO_DEBUG = false;

    public static final long DEFAULT_INTERVALO_REFRESCO_UBICACIONES = 30000; //30 segundos.
    /**
     * 30000 × 0.9 = 27000 ms, used as the fastest interval, below the 30 s refresh.
     */
    public static final long DEFAULT_MAXIMO_INTERVALO_REFRESCO_UBICACIONES = (long) (DEFAULT_INTERVALO_REFRESCO_UBICACIONES * .9d);
    public static final int DEFAULT_VALOR_ACCURACY_GPS = 85;

    public static final int NUM_MAX_INTENTOS_DE_ENVIO_AL_WS_POR_DATO = 3;
    /**
     * 2 × 60000 = 120000 ms.
     */
    public static final long DEFAULT_TIMER_ENVIOS_WS_PERIODO = 2 * 60000; //120 segundos.

    /**
     * On Android 8 and later, settings the user changes stay attached to this id. A new id creates
     * a separate channel.
     */
    public static final String CHANNEL_ID_TRACKING_SERVICE = "canal num. 2"; //debe ser único para cada canal de notificación que se cree.
    public static final String CHANNEL_NAME = "Service speedDriver";
    public static final String CHANNEL_DESCRIPTION = "Show notifications about speedDriver service";

    private static final long TIMER_ENVIOS_WS_DELAY = 0;

    public static final String GROUP_KEY_TRACKING_SERVICE = "es.selritia.services.TRACKINGSERVICE";

    //Un identificador arbitrario que identifica una notificación
    //El valor debe ser único y mayor de 0
    private static final int ONGOING_NOTIFICATION_ID = 1;

    private static final String WAKE_LOCK_TAG = "speedDriver:mywakelocktag";

    private LocationRequest locationRequest;
    private LocationCallback locationCallback;

    public FusedLocationProviderClient fusedLocationClient;

    private boolean isActiveLocationsUpdates;

    //Acelerómetro y magnetómetro.
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;

    private boolean esPrimeraIteracionDeActualizacionesDePosicion;

    //Timestamp de la lectura inicial de la brújula (-1 si no hay ninguna tomada).
    private long timestampBrujulaInicial;
    //Variables para saber el estado de la recepción de eventos
    private boolean ordenDeIniciarActualizacionesTracking = false;
    //Receptor de eventos del gestor del buffer.
    private IGestorDelBufferEventos receptorEventosDelGestorDelBuffer = new IGestorDelBufferEventos() {
        @Override
        public void eventoBufferSerializado(boolean ok) { }
        @Override
        public void eventoBufferDeserializado(boolean ok) { }
        @Override
        public void eventoBufferListo() {
            // Starts updates only when startLocationUpdates asked for them while the buffer was
            // not ready. The flag is cleared so a later "ready" event does not request updates a
            // second time.
            if (ordenDeIniciarActualizacionesTracking) {
                iniciaActualizacionesPeriodicas();
                ordenDeIniciarActualizacionesTracking = false;
            }
        }
    };
    //Variable para el binder del servicio.
    private final IBinder binder = new LocalBinder();

    private SessionManager session = null;
    private Intent batteryStatus = null;
    private ConnectivityManager cm = null;

    //Parámetros para el timer de envíos de datos al WS.
    private Timer timerEnvios = null;
    private TimerTask timerTaskEnvios = null;
    private Handler handlerTimer = null;

    /**
     * CustomBroadcastReceiver para escuchar eventos de sistema.
     */
    private CustomBroadcastReceiver customBroadcastReceiver = null;

    /**
     * Intent pendiente de la selección de actualizaciones de reconocimiento.
     */
    private PendingIntent pendingIntentRecognitionUpdate = null;
    private PendingIntent pendingIntentTransitionUpdate = null;

    /**
     * Indica si se tiene activo el reconocimiento de actividad.
     */
    private boolean seTieneActivoReconocimientoDeActividad;

    /**
     * Indica si el dispositivo estaba quieto en la iteración anterior de las actualizaciones de posición.
     */
    private boolean estaQuietoEnIteracionAnterior;

    /**
     * Timer de cuenta atrás que, al vencer, reinicia las actualizaciones de ubicación
     * si el dispositivo sigue en estado "quieto".
     */
    private Timer timerCuentaAtrásEstadoQuieto;

    /**
     * Indica si hay activo un timer de cuenta atrás del estado "quieto".
     */
    private boolean hayActivoUnTimerCuentaAtrasEstadoQuieto;

    /**
     * Binder del servicio.
     */
    public class LocalBinder extends Binder {
        public TrackingService getService() {
            // Return this instance of TrackingService so clients can call public methods.
            return TrackingService.this;
        }
    }

    /**
     * onCreate.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // The session is created before the notification because the notification text depends on
        // the tracking flag.
        session = new SessionManager(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Creación del canal de notificación.
            createNotificationChannel();

            Notification notification = creaNotificacionDelServicio();

            if (notification != null) {

                // Only started in the foreground on API 26++
                startForeground(ONGOING_NOTIFICATION_ID, notification);
            }
        }

        isActiveLocationsUpdates = false;

        fusedLocationClient =
                LocationServices.getFusedLocationProviderClient(this);

        locationCallback = new LocationCallback() {

            /**
             * Procesa la recepción de una actualización de la ubicación de dispositivo / vehículo.
             *
             * @param locationResult - LocationResult con las ubicaciones recibidas.
             */
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // Ignores empty deliveries.
                if (locationResult == null) {
                    return;
                }

                // Positions reach the buffer only in four cases: activity recognition is off, the
                // device is moving, the first "still" reading after movement (the previous
                // iteration was not still), or the first iteration after startLocationUpdates.
                // Consecutive "still" iterations are dropped, so a parked vehicle stops filling
                // the buffer after one position.
                Integer valorEstadoVehiculo;

                /*
                    Si el reconocimiento de actividad indica movimiento, o
                    acaba de llegar a estado quieto el vehículo, o
                    no se tiene activo el reconocimiento de actividad, o es la primera iteración,
                    se mandan las ubicaciones al gestor del buffer,
                    en caso contrario, no es necesaria dicha acción.
                 */
                boolean seDeberiaMandarAlBuffer = ((seTieneActivoReconocimientoDeActividad && !ActivityRecognitionUpdateIntent.getEstaQuietoElDispositivo()) || (seTieneActivoReconocimientoDeActividad && !estaQuietoEnIteracionAnterior && ActivityRecognitionUpdateIntent.getEstaQuietoElDispositivo()) || !seTieneActivoReconocimientoDeActividad) || esPrimeraIteracionDeActualizacionesDePosicion;

                //Determina si se procesan las ubicaciones según la sesión, el estado de disponibilidad y el tracking.
                valorEstadoVehiculo = (session != null) ? (seDeberiaMandarAlBuffer && session.isLoggedIn() && session.getAvailableStatus()
                        && session.getHayQueHacerTracking()) ? 1 : 0 : (seDeberiaMandarAlBuffer ? 1 : 0);

                //De entre las ubicaciones de la colección, se procesan aquellas cuyo valor de accuracy no supere el configurado en la sesión.
                if (valorEstadoVehiculo == 1) {

                    for (Location location : locationResult.getLocations()) {
                        // The session is checked again for each location. With no session the
                        // outer gate lets locations through, but nothing is buffered here.
                        if (location != null && session != null && session.isLoggedIn() && session.getAvailableStatus() && session.getHayQueHacerTracking()) {

                            // Locations without an accuracy value are discarded. With a session
                            // threshold of 85, a 60 m fix is kept and a 90 m fix is dropped.
                            if (location.hasAccuracy() && location.getAccuracy() <= session.getAccurarcyGPS()) {

                                String vehiculoId = session.getVehicleLogin();
                                String imei = session.getDeviceIMEI();
                                double latitud = location.getLatitude();
                                double longitud = location.getLongitude();
                                // getTime is milliseconds since the epoch, and it is stored in
                                // UTC.
                                DateTime horaDato = new DateTime(location.getTime(), DateTimeZone.UTC);

                                float velocidad;
                                int redondeo;

                                if (location.hasSpeed()) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        float precision = 0;
                                        // When speed accuracy is available, the reported speed is
                                        // sent as it is, even in the still state. The forced 0
                                        // applies only when the accuracy is missing.
                                        if (location.hasSpeedAccuracy()) {
                                            precision = location.getSpeedAccuracyMetersPerSecond();
                                            // m/s to km/h, rounded: 13.9 m/s × 3.6 = 50.04, which
                                            // becomes 50.
                                            redondeo = Math.round(location.getSpeed() * 3.6f);
                                            velocidad = redondeo;
                                        } else {
                                            // Si el reconocimiento de actividad determina que está quieto,
                                            // se fuerza a que la velocidad mandada al buffer sea 0.
                                            if (ActivityRecognitionUpdateIntent.getEstaQuietoElDispositivo()) {
                                                velocidad = 0;
                                            } else {
                                                // Estado movimiento u otros posibles.
                                                redondeo = Math.round(location.getSpeed() * 3.6f); //Multiplicado por 3.6f, para que nos lo pase en km/h.
                                                velocidad = redondeo;
                                            }
                                        }
                                    } else {
                                        // Estado movimiento u otros posibles.
                                        redondeo = Math.round(location.getSpeed() * 3.6f); //Multiplicado por 3.6f, para que nos lo pase en km/h.
                                        velocidad = redondeo;
                                    }
                                } else {
                                    // Sin dato de velocidad.
                                    velocidad = 0;
                                }

                                float rumbo;

                                if (location.hasBearing()) {
                                    rumbo = location.getBearing();
                                } else {
                                    // A missing bearing is sent as 0.
                                    rumbo = 0;
                                }

                                // Read from the sticky battery intent captured once in onCreate.
                                // For example, level 45 and scale 100 give 45.0. The value is -1
                                // when no intent was captured.
                                double porcentajeBateria = -1;
                                if (batteryStatus != null) {
                                    int nivelBateria = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                                    int escalaBateria = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                                    porcentajeBateria = ((double) nivelBateria / (double) escalaBateria) * 100;
                                }
                                boolean enviado = false;

                                PosicionAEnviar posicion = new PosicionAEnviar(imei, vehiculoId, horaDato, latitud, longitud, velocidad, rumbo, location.getAccuracy(), porcentajeBateria, enviado);

                                //Llamada al gestor del buffer para guardar en el temporal de posiciones
                                GestorDelBuffer.añadeAlBuffer(posicion);

                                //Tras añadir una posición deja de ser la primera iteración.
                                esPrimeraIteracionDeActualizacionesDePosicion = false;
                                // Stores the still state only after a position is buffered, so the
                                // next callback can detect the change from moving to still.
                                estaQuietoEnIteracionAnterior = ActivityRecognitionUpdateIntent.getEstaQuietoElDispositivo();
                            }
                        }
                    }
                }
            }
        };
        // Everything below runs only for a logged-in session. Otherwise the service keeps its
        // notification but registers no receivers, timers or location updates.
        if (session.isLoggedIn()) {
            estaQuietoEnIteracionAnterior = false;
            //Subscribe al evento de recepción del estado del gestor del buffer
            GestorDelBuffer.addOnEventReceiver(receptorEventosDelGestorDelBuffer);
            try {
                IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

                // Registering a null receiver returns the current sticky battery intent without
                // registering anything.
                batteryStatus = getApplicationContext().registerReceiver(null, batteryFilter);

            } catch (Exception ex) {
                batteryStatus = null;
            }
            try {
                cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            } catch (Exception ex) {
                cm = null;
            }

            //Inicialización del LocationRequest con los intervalos de tiempo de la sesión.
            createLocationRequest(session.getInterval_gps(), session.getFastest_interval_gps());

            //Registro el broadcastreceiver para eventos de sistema.
            registraBroadcastReceiver();

            if (session != null) {
                if (session.getHayQueHacerTracking()) {
                    startLocationUpdates();
                    iniciaReconocimientoDeActividadFisica();
                }
            }

            iniciaTimerEnviosAlWs();
        }
    }

    private SensorEventListener sensorEventListener_Callback = new SensorEventListener() {
        //Valores para detectar cambios de orientación del dispositivo mientras está quieto.
        //Diferencia mínima de azimut (en radianes) respecto a la lectura inicial para contar un cambio.
        private static final double DIFERENCIA_LIMITE_CAMBIO_AZIMUT_A_DETECTAR = 0.25 * Math.PI;
        //Tiempo máximo desde la lectura inicial, en centésimas de segundo (nanosegundos / 10^7).
        private static final long DIFERENCIA_TIEMPO_CAMBIO_AZIMUT_A_DETECTAR = 3000;
        //Límite de los cambios de azimut para arrancar el GPS. Si se supera,
        // se iniciará el GPS si estaba parado.
        private static final long LIMITE_CONSECUTIVO_DE_CAMBIOS_DE_AZIMUT_DETECTADOS = 45;
        //Datos del sensor
        private double azimut_actual;
        private double azimut_inicial;
        //Contador de cambios de azimut detectados dentro del rango especificado
        private long contadorCambiosDeAzimutDetectados;
        //Vectores de datos del acelerómetro y magnetómetro pasados al sistema
        private float[] mGravity;
        private float[] mGeomagnetic;

        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        public void onSensorChanged(SensorEvent event) {
            // Readings are used only while activity recognition reports the device as still.
            // Compass movement in that state is what restarts location updates.
            if (ActivityRecognitionUpdateIntent.getEstaQuietoElDispositivo()) {
                // Get the raw sensor data
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    //Acelerómetro
                    mGravity = event.values;
                }
                if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                    //Magnetómetro
                    mGeomagnetic = event.values;
                }
                if (mGravity != null && mGeomagnetic != null) {
                    float R[] = new float[9];
                    float I[] = new float[9];
                    boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
                    if (success) {
                        //Aquí se recupera efectivamente información del sensor
                        float orientation[] = new float[3];
                        SensorManager.getOrientation(R, orientation);

                        //Sensor de brújula.
                        azimut_actual = orientation[0];
                        //Si es la primera llamada, se refresca el valor del azimut inicial con los
                        // datos del sensor.
                        if (timestampBrujulaInicial == -1) {
                            timestampBrujulaInicial = event.timestamp;
                            azimut_inicial = azimut_actual;
                            contadorCambiosDeAzimutDetectados = 0;

                        } else {
                            //Si no lo es, se calcula el tiempo desde el timestamp inicial hasta este último.
                            // Si no supera el límite, se compara el azimut inicial contra el actual y, si la
                            // diferencia llega a 0.25 PI rads, se cuenta un cambio. Si lo supera, se invalida
                            // el timestamp inicial.

                            //Tiempo de diferencia entre el evento inicial y el actual
                            long nanosegundosDesdeEventoInicial = timestampBrujulaInicial < event.timestamp ? (event.timestamp - timestampBrujulaInicial) : (timestampBrujulaInicial - event.timestamp);

                            if ((nanosegundosDesdeEventoInicial / 10000000) <= DIFERENCIA_TIEMPO_CAMBIO_AZIMUT_A_DETECTAR) {
                                // getOrientation gives the azimuth in [-π, π], and the two values
                                // are subtracted as plain numbers.
                                double diferenciaDeAzimutDesdeTomaDeMedidaInicial = (azimut_actual > azimut_inicial ? (azimut_actual - azimut_inicial) : (azimut_inicial - azimut_actual));
                                if (diferenciaDeAzimutDesdeTomaDeMedidaInicial >= DIFERENCIA_LIMITE_CAMBIO_AZIMUT_A_DETECTAR) {
                                    //Detectado cambio de azimut reseñable
                                    contadorCambiosDeAzimutDetectados++;
                                    //Límite de detección de cambios de azimut para inicio del tracking
                                    if (contadorCambiosDeAzimutDetectados > LIMITE_CONSECUTIVO_DE_CAMBIOS_DE_AZIMUT_DETECTADOS) {
                                        //Se inician las actualizaciones de ubicación.
                                        startLocationUpdates();

                                        //Invalidación del timestamp inicial del sensor para obligar a recogerlo nuevamente la próxima vez que se necesite.
                                        timestampBrujulaInicial = -1;
                                    }
                                }
                            } else {
                                //Invalidación del timestamp inicial del sensor para obligar a recogerlo nuevamente la próxima vez que se necesite.
                                timestampBrujulaInicial = -1;
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Inicia las acciones del acelerómetro / magnetómetro para la detección de actividad.
     */
    private void iniciaSensorDeBrujula() {
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // getRotationMatrix needs both sensors, so neither listener is registered unless both
        // sensors exist.
        boolean sensorOk = (accelerometer != null && magnetometer != null) ? true : false;

        if (sensorOk) {
            //Sensor de brújula.

            timestampBrujulaInicial = -1; //Sin lectura inicial
            //Escuchadores de los sensores del acelerómetro y magnetómetro.
            sensorManager.registerListener(sensorEventListener_Callback, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            sensorManager.registerListener(sensorEventListener_Callback, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Para las acciones del acelerómetro.
     */
    private void paraSensorDeBrujula() {
        try {
            if (sensorManager != null && sensorEventListener_Callback != null) {
                //Solicita al sistema que dejen de actualizarme el estado del sensor
                sensorManager.unregisterListener(sensorEventListener_Callback);

                // Set to null so that a second stop does nothing.
                sensorManager = null;
            }
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
    }

    /**
     * Inicia el reconocimiento de actividad detectada en el usuario.
     */
    private void iniciaReconocimientoDeActividadFisica() {
        boolean permisoRecognitionConcedido = false;

        // From Android 10, activity recognition is a runtime platform permission. Earlier versions
        // use the Play services permission string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permisoRecognitionConcedido = ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED;
        } else {
            permisoRecognitionConcedido = ActivityCompat.checkSelfPermission(this,
                    "com.google.android.gms.permission.ACTIVITY_RECOGNITION") == PackageManager.PERMISSION_GRANTED;
        }

        if (permisoRecognitionConcedido) {
            // Starts as "not still", so positions keep flowing until recognition first reports the
            // still state.
            ActivityRecognitionUpdateIntent.setEstaQuietoElDispositivo(false);
            pendingIntentRecognitionUpdate = PendingIntent.getService(this, 100, new Intent(this, ActivityRecognitionUpdateIntent.class), 0);
            pendingIntentTransitionUpdate = PendingIntent.getService(this, 101, new Intent(this, TransitionIntentService.class), 0);

            // Interval para el cambio de actividad en milissegundos
            Task<Void> task = ActivityRecognition.getClient(this)
                    .requestActivityUpdates(2500, pendingIntentRecognitionUpdate);
            // TransitionIntentService gets the STILL enter/exit transitions.
            ActivityRecognition.getClient(this).requestActivityTransitionUpdates(new ActivityTransitionRequest(Arrays.asList(
                    new ActivityTransition.Builder().setActivityType(DetectedActivity.STILL).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER).build(),
                    new ActivityTransition.Builder().setActivityType(DetectedActivity.STILL).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT).build())),
                    pendingIntentTransitionUpdate);

            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void result) {
                    // The flag is set asynchronously. Until the task succeeds, the location
                    // callback treats recognition as off and buffers every accepted location.
                    seTieneActivoReconocimientoDeActividad = true;
                }
            });

            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    seTieneActivoReconocimientoDeActividad = false;
                }
            });
        } else {
            seTieneActivoReconocimientoDeActividad = false;
        }
    }

    /**
     * Para el reconocimiento de actividad reconocida en el usuario.
     */
    private void paraReconocimientoDeActividadFisica() {
        // Removal is attempted only if the earlier request succeeded. The flag is cleared only on
        // success, so after a failure it stays true.
        if (seTieneActivoReconocimientoDeActividad && pendingIntentRecognitionUpdate != null) {
            Task<Void> task = ActivityRecognition.getClient(this)
                    .removeActivityUpdates(pendingIntentRecognitionUpdate);
            ActivityRecognition.getClient(this).removeActivityTransitionUpdates(pendingIntentTransitionUpdate);

            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void result) {
                    pendingIntentRecognitionUpdate.cancel();
                    paraTimerCuentaAtrásEstadoQuieto();

                    seTieneActivoReconocimientoDeActividad = false;
                }

            });

            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                }

            });
        }
    }

    /**
     * Inicia el broadcast receiver para escuchar y procesar eventos de sistema.
     */
    private void registraBroadcastReceiver() {
        // One receiver is registered under several filters. The single unregisterReceiver call in
        // onDestroy removes all of them.
        if (customBroadcastReceiver == null) {
            customBroadcastReceiver = new CustomBroadcastReceiver();
        }
        if (customBroadcastReceiver != null) {
            registerReceiver(customBroadcastReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN));
            registerReceiver(customBroadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_LOW));
            registerReceiver(customBroadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_OKAY));
            registerReceiver(customBroadcastReceiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
            registerReceiver(customBroadcastReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
            registerReceiver(customBroadcastReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
            registerReceiver(customBroadcastReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
        }
    }

    /**
     * Inicia el timer que planifica los envíos periódicos de datos al WS.
     */
    private void iniciaTimerEnviosAlWs() {
        if (timerEnvios == null) {

            // A daemon timer thread. Its task only posts to the main looper, so the sends run on
            // the main thread, the same thread as the location callback and the AsyncTask
            // onPostExecute.
            timerEnvios = new Timer(true);

            if (Looper.getMainLooper().getThread() == Thread.currentThread() ||
                    Looper.myLooper().getThread() == Thread.currentThread()) {
                handlerTimer = new Handler(Looper.getMainLooper());

            } else {
                handlerTimer = new Handler(Looper.getMainLooper());
            }

            timerTaskEnvios = new TimerTask() {
                @Override
                public void run() {
                    handlerTimer.post(new Runnable() {
                        public void run() {

                            try {
                                enviaDatosAlServidorDelWs(false);
                            } catch (Exception ex) {
                                System.out.println(ex.getMessage());
                            }
                        }
                    });
                }
            };

            if (session != null) {
                long period = session.getTimerEnviosWsPeriodo();
                // No initial delay, so the first send runs as soon as the timer starts. The
                // session period must be positive, or Timer.schedule throws.
                timerEnvios.schedule(timerTaskEnvios, TIMER_ENVIOS_WS_DELAY, period);
            }
        }
    }

    /**
     * Para el timer de temporalizado los envíos de datos al WS.
     */
    public void paraTimerEnviosAlWs() {
        // A cancelled Timer cannot be reused, so the field is set to null and
        // iniciaTimerEnviosAlWs builds a new one.
        if (timerEnvios != null) {
            timerEnvios.cancel();
            timerEnvios.purge();
            timerEnvios = null;
        }
    }

    /**
     * Crea el canal de notificación para el tracking del servicio.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Low importance means the notification makes no sound. Creating a channel that
            // already exists only updates its name and description.
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID_TRACKING_SERVICE, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setDescription(CHANNEL_DESCRIPTION);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Crea una notificación para mostrar en el sistema indicando que el servicio de tracking está activado.
     *
     * @return Notification - Instancia de la notificación.
     */
    private Notification creaNotificacionDelServicio() {

        Intent notificationIntent = new Intent(this, MainActivity.class);
        // SINGLE_TOP reuses a MainActivity that is already on top instead of stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 21, notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        String tituloNotificacion = getString(R.string.Notif_service_track_title);
        String textoNotificacion;

        if (session != null) {
            // The text is chosen once, when the notification is built.
            textoNotificacion = session.getHayQueHacerTracking() ? getString(R.string.Notif_service_track_text_tracking_on) : getString(R.string.Notif_service_track_text_tracking_off);
        } else {
            textoNotificacion = "";
        }

        // Replaces the literal "speedDriver" in both strings with app_name.
        tituloNotificacion = tituloNotificacion.replace("speedDriver", getString(R.string.app_name));
        textoNotificacion = textoNotificacion.replace("speedDriver", getString(R.string.app_name));

        Notification.Builder notificationBuilder = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder =
                    new Notification.Builder(this, CHANNEL_ID_TRACKING_SERVICE);
        } else {
            notificationBuilder = new Notification.Builder(this);
        }
        notificationBuilder.setContentTitle(tituloNotificacion)
                .setContentText(textoNotificacion)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(pendingIntent)
                .setStyle(new Notification.BigTextStyle().bigText(textoNotificacion));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            notificationBuilder.setGroup(GROUP_KEY_TRACKING_SERVICE);
        }
        return notificationBuilder.build();
    }

    /**
     * Inicia las actualizaciones de ubicación del GPS.
     */
    @SuppressLint("MissingPermission")
    public void startLocationUpdates() {
        // Guards against requesting updates twice, and does nothing until createLocationRequest
        // has run.
        if (locationRequest != null && !isActiveLocationsUpdates) {
            if (session != null) {
                if (session.getHayQueHacerTracking()) {

                    // Set before the request so the first accepted location is buffered even when
                    // activity recognition already reports the device as still.
                    esPrimeraIteracionDeActualizacionesDePosicion = true;

                    //Indica si se ha determinado que el gestor del buffer está listo para empezar a recibir datos.
                    if (GestorDelBuffer.getEstaElBufferListoParaEmpezarARecibir()) {
                        //Se inician directamente las actualizaciones periódicas del tracking.
                        iniciaActualizacionesPeriodicas();
                    } else {
                        //Se modifica la variable de estado/control de la recepción de actualizaciones de la ubicación,
                        //Se lanza un intento de carga del contenido de buffer, que llamará al evento correspondiente
                        //del receptor de eventos del gestor del buffer.
                        ordenDeIniciarActualizacionesTracking = true;
                        // While the buffer loads, isActiveLocationsUpdates stays false. The
                        // updates start later from eventoBufferListo, and another call in the
                        // meantime triggers another load.
                        GestorDelBuffer.cargaElBufferAsync(this);
                    }
                }
            }
        }
    }

    /**
     * Para las actualizaciones de ubicación del GPS.
     */
    public void stopLocationUpdates() {
        if (fusedLocationClient != null) {
            try {
                fusedLocationClient.removeLocationUpdates(locationCallback);

                isActiveLocationsUpdates = false;

            } catch (Exception ex) {
                System.out.println(ex.getMessage());
            }
        }
    }

    /**
     * Reinicia las actualizaciones de ubicación del GPS.
     */
    public void restartLocationUpdates(long intervaloDeRefrescoUbicacion, long intervaloDeRefrescoUbicacionMaximo) {
        //Para las actualizaciones de ubicación.
        stopLocationUpdates();
        //Inicializa nuevamente el cliente para las actualizaciones de ubicación.
        fusedLocationClient =
                LocationServices.getFusedLocationProviderClient(this);
        //Crea las opciones de parametrización de las peticiones de ubicación.
        createLocationRequest(intervaloDeRefrescoUbicacion, intervaloDeRefrescoUbicacionMaximo);
        //Inicia la actualización de posición del vehículo / usuario.
        startLocationUpdates();
    }

    /**
     * Inicia un timer de cuenta atrás para el estado "quieto" del vehículo. Al vencer, se detiene
     * y, si el dispositivo sigue quieto, reinicia las actualizaciones de ubicación con los intervalos indicados.
     */
    public void iniciaTimerCuentaAtrásEstadoQuieto(long timerCuentaAtrasTiempo, long iniciaRefrescoLocalizaciones, long iniciaRefrescoLocalizacionesMaximo) {
        // Only one countdown at a time, and only while activity recognition and location updates
        // are both active.
        if (seTieneActivoReconocimientoDeActividad && isActiveLocationsUpdates && !hayActivoUnTimerCuentaAtrasEstadoQuieto) {

            final long iniciaRefrescoLocalizacionesTRF = iniciaRefrescoLocalizaciones;
            final long iniciaRefrescoLocalizacionesMaximoTRF = iniciaRefrescoLocalizacionesMaximo;

            try {
                //Timer para cuenta atrás de determinar que el vehículo está en estado "quieto".
                timerCuentaAtrásEstadoQuieto = new Timer(true);
                //Objeto Handler del timer que asegura el flujo de atención del timer en el
                // main thread del dispositivo.
                final Handler handlerTimerCuentaAtras = new Handler(Looper.getMainLooper());
                //Tarea que realiza la cuenta atrás del timer.
                TimerTask tareaCuentaAtras;
                //Inicialización de la tarea de la cuenta atrás del timer.
                tareaCuentaAtras = new TimerTask() {
                    @Override
                    public void run() {
                        handlerTimerCuentaAtras.post(new Runnable() {
                            public void run() {
                                try {
                                    //Detiene el timer de cuenta atrás.
                                    paraTimerCuentaAtrásEstadoQuieto();

                                    //Si se sigue con el estado de quietud activo, se reinician las
                                    // actualizaciones de ubicación.
                                    if (ActivityRecognitionUpdateIntent.getEstaQuietoElDispositivo()) {
                                        // Restarts with the intervals passed to the countdown, and
                                        // only if the device is still in the still state when the
                                        // countdown ends.
                                        restartLocationUpdates(iniciaRefrescoLocalizacionesTRF, iniciaRefrescoLocalizacionesMaximoTRF);
                                    }

                                } catch (Exception ex) {
                                    System.out.println(ex.getMessage());
                                }
                            }
                        });
                    }
                };
                // The period equals the delay, but the first run stops the timer, so the task runs
                // once per countdown.
                timerCuentaAtrásEstadoQuieto.schedule(tareaCuentaAtras, timerCuentaAtrasTiempo, timerCuentaAtrasTiempo);
                hayActivoUnTimerCuentaAtrasEstadoQuieto = true;
            } catch (Exception ex) {
                hayActivoUnTimerCuentaAtrasEstadoQuieto = false;
                System.out.println(ex.getMessage());
            }
        }
    }

    /**
     * Detiene el timer de cuenta atrás del estado "quieto" del vehículo.
     */
    public void paraTimerCuentaAtrásEstadoQuieto() {
        // The flag is cleared even when cancelling throws, so a new countdown can always be
        // started.
        if (hayActivoUnTimerCuentaAtrasEstadoQuieto) {
            try {
                if (timerCuentaAtrásEstadoQuieto != null) {
                    timerCuentaAtrásEstadoQuieto.cancel();
                    timerCuentaAtrásEstadoQuieto.purge();
                    //Elimina el puntero al timer para facilitar su garbage collected.
                    timerCuentaAtrásEstadoQuieto = null;
                }
                hayActivoUnTimerCuentaAtrasEstadoQuieto = false;
            } catch (Exception ex) {
                hayActivoUnTimerCuentaAtrasEstadoQuieto = false;
                System.out.println(ex.getMessage());
            }
        }
    }

    /**
     * Inicia las actualizaciones periódicas de ubicación.
     */
    @SuppressLint("MissingPermission")
    private void iniciaActualizacionesPeriodicas() {
        // Only the fine location permission starts updates. With coarse only,
        // isActiveLocationsUpdates stays false.
        if (locationRequest != null && locationCallback != null) {
            // Si no tiene los permisos para obtener su ubicación no se inician las actualizaciones.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                isActiveLocationsUpdates = false;
            } else {
                // Callbacks are delivered on the main looper.
                fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());

                isActiveLocationsUpdates = true;
            }
        } else {
            isActiveLocationsUpdates = false;
        }
    }

    /**
     * Crea el objeto con los parámetros de settings para las peticiones de los datos de geolocalización.
     */
    protected void createLocationRequest(long intervaloDeRefrescoUbicacion, long intervaloDeRefrescoUbicacionMaximo) {
        locationRequest = LocationRequest.create();
        //Establece el intervalo en el que se reciben actualizaciones de ubicación.
        locationRequest.setInterval(intervaloDeRefrescoUbicacion);
        //Establece el intervalo más rápido posible en el que se reciben actualizaciones de ubicación.
        locationRequest.setFastestInterval(intervaloDeRefrescoUbicacionMaximo);
        //Establece la prioridad máxima para la petición de localización.
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Método para realizar una petición de la última ubicación conocida de la posición al servicio de geolocalización.
     */
    @SuppressLint("MissingPermission")
    private void pideLaUltimaUbicacion() {
        if (fusedLocationClient != null) {
            // Si no tiene los permisos para obtener su ubicación sale del método.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat
                    .checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            Task<Location> task = fusedLocationClient.getLastLocation();

            task.addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                }
            });
        }
    }

    /**
     * Comprueba la conexión a internet.
     *
     * @return boolean - Indica verdadero (true) o falso (false) tras la comprobación.
     */
    private boolean hayConexionAInternet() {
        boolean res = false;

        if (cm == null) {
            cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        if (cm != null) {

            NetworkInfo networkInfo = null;
            NetworkCapabilities networkCapabilities = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    networkCapabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
                } catch (Exception e) {
                    networkCapabilities = null;
                }

                // Both INTERNET and VALIDATED are required. A network that declares internet but
                // has not been validated does not count.
                if (networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    res = true;
                }
            } else {
                try {
                    networkInfo = cm.getActiveNetworkInfo();
                } catch (Exception e) {
                    networkInfo = null;
                }

                // Before Android 10, a network that is still connecting also counts as available.
                res = networkInfo != null && networkInfo.isConnectedOrConnecting();
            }
        }
        return res;
    }

    /**
     * onStartCommand.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (!isActiveLocationsUpdates) {
            //Solicita la recuperación de la última ubicación válida conocida.
            if (session != null) {
                if (session.getHayQueHacerTracking()) {
                    pideLaUltimaUbicacion();
                }
            }
        }

        // Acquired without a timeout and released only in onDestroy.
        activaModoWakeLockParcial();

        //Service.START_REDELIVER_INTENT: si el sistema detiene el servicio, se vuelve a crear
        // entregándole de nuevo el último intent.
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * Indica que se está parando el servicio por ordenarlo el usuario a través de la App.
     *
     * @param parada - Indica si se está parando el servicio de tracking o no.
     */
    public void setOrdenDePararServicioLanzadaPorApp(boolean parada) {
        // Must be set before the service stops, so that onDestroy skips the rescue work and sends
        // the whole buffer.
        ordenDePararServicioLanzadaPorApp = parada;
    }

    /**
     * Lanzador de la tarea programada para reiniciar el tracking.
     */
    private void lanzaTareaProgramadaRescueTrackingServices() {
        // A one-time request with no constraints and no unique name, so each qualifying destroy
        // enqueues another one.
        OneTimeWorkRequest oneTimeRequest = new OneTimeWorkRequest.Builder(
                RescueTrackingServicesWorker.class).build();

        WorkManager workManager = WorkManager.getInstance(getApplicationContext());

        workManager.enqueue(oneTimeRequest);
    }

    private boolean ordenDePararServicioLanzadaPorApp = false;
    private PowerManager.WakeLock mWakeLock;

    /**
     * Activa el WakeLock parcial para evitar la suspensión del dispositivo.
     */
    private void activaModoWakeLockParcial() {

        boolean instancia = mWakeLock != null;
        boolean noEstaHeld = true;

        if (mWakeLock != null) {
            noEstaHeld = !mWakeLock.isHeld();
        }

        // A new lock is created only when none is held, so repeated onStartCommand calls do not
        // stack acquisitions.
        if (instancia == false || (instancia == true && noEstaHeld == true)) {

            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

            if (pm != null) {
                // WakeLock.isWakeLockLevelSupported(int level) - API 21
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Comprobando la capacidad del dispositivo para el PARTIAL_WAKE_LOCK.
                    if (pm.isWakeLockLevelSupported(PowerManager.PARTIAL_WAKE_LOCK)) {
                        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                WAKE_LOCK_TAG);

                        mWakeLock.acquire();
                    }
                }
            }
        }
    }

    /**
     * Libera el WakeLock parcial si está retenido.
     */
    private void desactivaModoWakeLockParcial() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        if (pm != null) {
            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
    }

    /**
     * onDestroy.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // The send timer stops first so a scheduled send does not run during teardown. The buffer
        // is saved after location updates stop, so no further positions are added after the save
        // is requested.
        paraTimerEnviosAlWs();

        paraReconocimientoDeActividadFisica();

        //Se detienen las actualizaciones de ubicación del GPS.
        if (isActiveLocationsUpdates) {
            stopLocationUpdates();
        }

        // Undoes the subscription made in onCreate, so a later buffer event no longer reaches
        // this ended instance.
        GestorDelBuffer.removeOnEventReceiver(receptorEventosDelGestorDelBuffer);

        //Guarda el contenido actual del buffer al destruir el servicio
        GestorDelBuffer.guardaElBufferAync(this);

        if (customBroadcastReceiver != null) {
            // The receiver is only created when it is registered, so a non-null receiver is always
            // a registered one.
            unregisterReceiver(customBroadcastReceiver);
        }

        // When the stop did not come from the app and the device is not shutting down: schedule
        // the rescue worker, record a non-fatal error, add an "onDestroy()" event and send only
        // events and states.
        if (ordenDePararServicioLanzadaPorApp == false) {
            if (session != null) {
                if (CustomBroadcastReceiver.getHayEventoApagadoDeDispositivo() == false) {

                    //Se lanza la tarea que volverá a arrancar el tracking del servicio.
                    lanzaTareaProgramadaRescueTrackingServices();

                    try {
                        // Thrown and caught at once so Crashlytics records a stack trace of this
                        // point.
                        throw new TrackingServiceException(TrackingServiceException.MSG_ONDESTROY_AJENO);
                    } catch (Exception ex) {
                        if (ex instanceof TrackingServiceException) {
                            FirebaseCrashlytics.getInstance().log("TrackingService onDestroy() invocado por algo ajeno");
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                    }

                    String vehiculoId = session.getVehicleLogin();
                    String imei = session.getDeviceIMEI();

                    DateTime horaDato = new DateTime(DateTimeZone.UTC);
                    String descripcion = "onDestroy()";
                    boolean enviado = false;

                    EventoAEnviar evento = new EventoAEnviar(imei, vehiculoId, horaDato, descripcion, enviado);
                    boolean añadirEventoAlBufferResultado;

                    //Si el gestor del buffer está listo para añadir el evento al buffer en memoria lo añade y lanza el envío al WS del mismo.
                    if (GestorDelBuffer.getEstaElBufferListoParaEmpezarARecibir()) {
                        añadirEventoAlBufferResultado = GestorDelBuffer.añadeAlBuffer(evento);
                        if (añadirEventoAlBufferResultado == true) {
                            enviaDatosAlServidorDelWs(true);
                        }
                    }
                }
            }
        } else {
            // A stop ordered by the app sends the whole buffer.
            enviaDatosAlServidorDelWs(false);
        }

        desactivaModoWakeLockParcial();
    }

    /**
     * onBind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Envía al servicio web los datos de la cola de datos en buffer, uno por petición.
     *
     * @param soloEventos - Indica si el envío a realizar será sólo para datos del tipo 'Evento' o 'Estado'.
     */
    public void enviaDatosAlServidorDelWs_old(boolean soloEventos) {

        List<DatoAEnviar> bufferEnCursoDeEnvioAlWs = GestorDelBuffer.obtenElBufferActualPendienteDeEnviarseAlWs();

        if (bufferEnCursoDeEnvioAlWs != null) {

            synchronized (bufferEnCursoDeEnvioAlWs) {
                if (bufferEnCursoDeEnvioAlWs.size() > 0) {
                    //Antes del envío se comprueba la conexión a internet.
                    if (hayConexionAInternet()) {
                        // Starts one request per item; the items are not sent as one batch.
                        for (DatoAEnviar dato : bufferEnCursoDeEnvioAlWs) {
                            if (!soloEventos) {
                                //Envío al servicio web a través de un subproceso de la app.
                                new TrackingService.WsEnviaDato().execute(dato);
                            } else {
                                if (dato instanceof EventoAEnviar || dato instanceof EstadoAEnviar) {
                                    new TrackingService.WsEnviaDato().execute(dato);
                                }
                            }
                        }
                    } else {
                        GestorDelBuffer.guardaElBufferAync(this);
                    }
                }
            }
        }
    }

    /**
     * Envía al servicio web los datos de la cola de datos en buffer.
     *
     * @param soloEventos - Indica si el envío a realizar será sólo para datos del tipo 'Evento' o 'Estado'.
     */
    public void enviaDatosAlServidorDelWs(boolean soloEventos) {
        try {

            List<DatoAEnviar> bufferEnCursoDeEnvioAlWs = GestorDelBuffer.obtenElBufferActualPendienteDeEnviarseAlWs();

            if (bufferEnCursoDeEnvioAlWs != null) {

                synchronized (bufferEnCursoDeEnvioAlWs) {
                    if (bufferEnCursoDeEnvioAlWs.size() > 0) {
                        //Antes del envío se comprueba la conexión a internet.
                        if (hayConexionAInternet()) {
                            if (!soloEventos) {
                                //Llamada al WS con toda la colección.
                                new TrackingService.WsEnviaDatos().execute(bufferEnCursoDeEnvioAlWs);
                            } else {
                                Iterator<DatoAEnviar> itDato = bufferEnCursoDeEnvioAlWs.iterator();

                                // Only events and states go into this list. Positions stay in the
                                // buffer for the next full send.
                                List<DatoAEnviar> soloEventosList = Collections.synchronizedList(new ArrayList<DatoAEnviar>(1));

                                //Filtra los datos de la colección hasta dejarla con solo eventos/estados.
                                while (itDato.hasNext()) {
                                    DatoAEnviar dato = itDato.next();
                                    if (dato != null) {
                                        if (dato instanceof EventoAEnviar || dato instanceof EstadoAEnviar) {
                                            soloEventosList.add(dato);
                                        }
                                    }
                                }
                                //Llamada al WS con la colección de mensajes preparada.
                                new TrackingService.WsEnviaDatos().execute(soloEventosList);
                            }
                        } else {
                            // With no connection, nothing is sent and the buffer is persisted
                            // instead.
                            GestorDelBuffer.guardaElBufferAync(this);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
    }

    /**
     * Clase privada para llamada al WS de envíos de los datos del buffer de tracking.
     */
    private class WsEnviaDatos extends AsyncTask<List<DatoAEnviar>, Integer, ResponseDataSummary> {

        private DatoAEnviar[] arDatosAEnviar = null;

        @Override
        protected ResponseDataSummary doInBackground(List<DatoAEnviar>... params) {

            ResponseDataSummary response = null;

            arDatosAEnviar = null;

            if (params != null && params.length > 0) {

                List<DatoAEnviar> datos = params[0];

                if (datos != null) {

                    try {

                        if (datos.size() > 0) {
                            arDatosAEnviar = new DatoAEnviar[datos.size()];
                            // toArray fills the pre-sized array, giving the order used to match
                            // the response flags.
                            arDatosAEnviar = datos.toArray(arDatosAEnviar);

                            response = Call.wsSetDatosAEnviar(arDatosAEnviar);
                        }
                    } catch (Exception ex) {
                        arDatosAEnviar = null;
                    }
                }
            }
            return response;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(ResponseDataSummary response) {
            try {

                // If the send threw or the list was empty, arDatosAEnviar is null and nothing is
                // updated. A status other than Success also leaves every item untouched, with no
                // attempt counted, unlike WsEnviaDato where every non-Success outcome counts an
                // attempt.
                if ((arDatosAEnviar != null) && (response != null) && (response.getResponseSummary() != null)) {

                    //Comprobación del estado del proceso.
                    if (response.getResponseSummary().getStatusCode().equals(ResponseStatusCode.Success)) {

                        boolean[] arDatosEnviados = response.getDataSummary();

                        if (arDatosEnviados != null) {

                            List<DatoAEnviar> bufferEnCursoDeEnvioAlWs = GestorDelBuffer.obtenElBufferActualPendienteDeEnviarseAlWs();

                            if (bufferEnCursoDeEnvioAlWs != null) {
                                synchronized (bufferEnCursoDeEnvioAlWs) {
                                    if (bufferEnCursoDeEnvioAlWs.size() > 0) {
                                        //Iteración del ajuste de indicación de enviado de los datos.
                                        for (int i = 0; i < arDatosEnviados.length; i++) {

                                            // Flag i of the response applies to item i of
                                            // arDatosAEnviar, the array built in doInBackground,
                                            // so the response must keep the order of what was
                                            // sent.
                                            DatoAEnviar datoAComparar = arDatosAEnviar[i];

                                            if (datoAComparar != null) {
                                                //Búsqueda del dato que concuerde con los datos del que se recibe de la llamada.
                                                for (DatoAEnviar datoADevolver : bufferEnCursoDeEnvioAlWs) {
                                                    // Items are matched with esIgualA against the buffer
                                                    // as it is now, because it may have gained or lost
                                                    // items between the send and the response. Only the
                                                    // first match is updated.
                                                    if (datoADevolver != null && datoADevolver.esIgualA(datoAComparar)) {

                                                        datoADevolver.setSeHaEnviadoAlWs(arDatosEnviados[i]);
                                                        //Incremento del número de peticiones de envío en +1.
                                                        if (arDatosEnviados[i] == false) {
                                                            datoADevolver.incrementaEnUnoNumIntentosEnvio();
                                                        }
                                                        break;
                                                    }
                                                }
                                            }
                                        }

                                        // Persists the updated sent flags and attempt counts.
                                        GestorDelBuffer.guardaElBufferAync(getApplicationContext());
                                    }
                                }
                            }
                        }
                    }
                } else if (response != null && response.getResponseSummary() != null
                        && !response.getResponseSummary().getStatusCode().equals(ResponseStatusCode.AuthenticationError)
                        && !response.getResponseSummary().getStatusCode().equals(ResponseStatusCode.BadRequest)) {
                    response.getResponseSummary().getStatusCode().equals(ResponseStatusCode.ServerError);
                }
            } catch (Exception ex) {
                System.out.println(ex.getMessage());
            }
        }
    }

    /**
     * Clase asíncrona privada para llamada al WS de envíos de un dato del buffer de tracking enviándolo.
     */
    private class WsEnviaDato extends AsyncTask<DatoAEnviar, Integer, ResponseSummary> {

        private DatoAEnviar dato = null;

        @Override
        protected ResponseSummary doInBackground(DatoAEnviar... params) {
            ResponseSummary response = null;

            if (params != null && params.length > 0) {
                dato = params[0];

                try {
                    // If the session is null or the call throws, the response stays null, and
                    // onPostExecute counts a failed attempt.
                    response = Call.wsSetDatoAEnviar(session.getCredentialsKey(), dato);
                } catch (Exception ex) {

                }
            }
            return response;
        }

        protected void onProgressUpdate(Integer... values) {
        }

        protected void onPostExecute(ResponseSummary response) {
            if (dato != null) {

                try {
                    // Only Success marks the item as sent. Every other outcome, including a null
                    // response or a null status, marks it unsent and adds one attempt.
                    if (response == null) {
                        //Marcado el dato como no enviado.
                        dato.setSeHaEnviadoAlWs(false);
                        //Incremento del número de peticiones de envío en +1.
                        dato.incrementaEnUnoNumIntentosEnvio();
                    } else {
                        if (response.getStatusCode() != null) {
                            if (response.getStatusCode().equals(ResponseStatusCode.Success)) {

                                //Marcado el dato como enviado.
                                dato.setSeHaEnviadoAlWs(true);
                            } else {
                                if (response.getStatusCode().equals(ResponseStatusCode.AuthenticationError)
                                        || response.getStatusCode().equals(ResponseStatusCode.BadRequest)) {
                                    //Marcado el dato como no enviado.
                                    dato.setSeHaEnviadoAlWs(false);
                                    //Incremento del número de peticiones de envío en +1.
                                    dato.incrementaEnUnoNumIntentosEnvio();

                                    //Mostrar aviso de authentication.
                                } else if (response.getStatusCode().equals(ResponseStatusCode.ServerError)) {
                                    //Marcado el dato como no enviado.
                                    dato.setSeHaEnviadoAlWs(false);
                                    //Incremento del número de peticiones de envío en +1.
                                    dato.incrementaEnUnoNumIntentosEnvio();

                                    //Mostrar aviso de respuesta al hacer una petición al WS.
                                } else {
                                    //Marcado el dato como no enviado.
                                    dato.setSeHaEnviadoAlWs(false);
                                    //Incremento del número de peticiones de envío en +1.
                                    dato.incrementaEnUnoNumIntentosEnvio();
                                }
                            }
                        } else {
                            //Marcado el dato como no enviado.
                            dato.setSeHaEnviadoAlWs(false);
                            //Incremento del número de peticiones de envío en +1.
                            dato.incrementaEnUnoNumIntentosEnvio();
                        }
                    }
                    //Guarda el estado del buffer para mantener procesado lo que ya se ha enviado en dicha situación para que no se vuelva a enviar.
                    GestorDelBuffer.guardaElBufferAync(getApplicationContext());
                } catch (Exception ex) {
                    //Marcado el dato como no enviado.
                    dato.setSeHaEnviadoAlWs(false);
                    //Incremento del número de peticiones de envío en +1.
                    dato.incrementaEnUnoNumIntentosEnvio();
                }
            }
        }
    }
}
