/*
 * Turns activity-recognition results into tracking control. When the device settles into STILL, it
 * asks the bound TrackingService to start a stationary countdown. When the device moves again, it
 * stops that countdown and restarts location updates at the session's GPS intervals. onCreate
 * builds the shared SessionManager if needed and starts an asynchronous bind; onHandleIntent, on
 * the worker thread, then blocks up to five seconds on a one-shot latch that the connection
 * callback releases. A static stillness flag, which other classes can read and set, carries the
 * state between intents: 65% confidence is needed to enter STILL and 45% on another activity to
 * leave it.
 */
package es.selritia.services;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import es.selritia.services.buffer.EventoAEnviar;
import es.selritia.services.buffer.GestorDelBuffer;
import es.selritia.speedmdt.SessionManager;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ActivityRecognitionUpdateIntent extends IntentService {

    /**
     * Shared by every instance and by other classes through the accessors; it is the only memory
     * of whether the last accepted result was STILL, so it decides which branch of onHandleIntent
     * can act.
     */
    private static boolean estaQuietoElDispositivo = false;

    public static boolean getEstaQuietoElDispositivo() {
        return estaQuietoElDispositivo;
    }
    public static void setEstaQuietoElDispositivo(boolean valor) { estaQuietoElDispositivo = valor; }

    /**
     * Static, so it outlives any single service instance; it is built once, on the first onCreate
     * that finds it null.
     */
    private static SessionManager session;

    public ActivityRecognitionUpdateIntent() {
        // The name given to the superclass is used for its worker thread.
        super(ActivityRecognitionUpdateIntent.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (session == null)
            session = new SessionManager(this);
        // Binding completes asynchronously on the main thread; onHandleIntent waits for it.
        enlazaConServicioTracking();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            try {
                // The latch is counted down only once, so after the first connection this returns
                // at once; on a timeout the result is still processed, but estaEnlazadoElServicio
                // stays false and no TrackingService call is made.
                enlazado.await(5, TimeUnit.SECONDS);    //Esperamos a que se enlace con el servicio
            } catch (Exception ex) {
                System.out.println(ex.getMessage());
            }
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            if (result != null) {
                final DetectedActivity mostProbableActivity = result.getMostProbableActivity();
                if (mostProbableActivity != null) {
                    int tipoActividadDetectada = mostProbableActivity.getType();
                    int confiancaEnActividad = mostProbableActivity.getConfidence();
                    //Si el tipo de actividad detectada es STILL (estoy quieto) y con una confianza del...
                    if (tipoActividadDetectada == DetectedActivity.STILL) {
                        // Entering STILL needs 65% confidence and the flag clear, so repeated
                        // STILL results do nothing after the first; the flag is set even when the
                        // service is not bound, and in that case no countdown is started for this
                        // period of stillness.
                        if (confiancaEnActividad >= 65 && !estaQuietoElDispositivo) {
                            estaQuietoElDispositivo = true;
                            if (estaEnlazadoElServicio) {
                                if (session != null) {
                                    // Each timeout is three times the session interval, capped at
                                    // 300000 ms: an interval of 10000 gives 30000, while 200000
                                    // would give 600000 and is cut to 300000.
                                    long timeoutHastaQueVuelvaAHacerTracking = Math.min(3L * session.getInterval_gps(), 300000L);
                                    long timeoutFastestHastaQueVuelvaAHacerTracking = Math.min(3L * session.getFastest_interval_gps(), 300000L);
                                    mService.iniciaTimerCuentaAtrásEstadoQuieto(180000L /*3 min debe pasar por defecto*/,timeoutHastaQueVuelvaAHacerTracking, timeoutFastestHastaQueVuelvaAHacerTracking);
                                }
                            }
                        }
                    } else {
                        // Any non-STILL activity, including UNKNOWN or TILTING, leaves stillness
                        // once confidence reaches 45%, a lower bar than the 65% for entering, so
                        // the two thresholds keep small confidence swings from flipping the state
                        // back and forth.
                        if (confiancaEnActividad >= 45 && estaQuietoElDispositivo) {
                            estaQuietoElDispositivo = false;
                            if (estaEnlazadoElServicio) {
                                if (session != null) {
                                    // The countdown is stopped first; updates then restart at the
                                    // session's own intervals, not the tripled values that were
                                    // passed to the countdown.
                                    mService.paraTimerCuentaAtrásEstadoQuieto();
                                    mService.restartLocationUpdates(session.getInterval_gps(), session.getFastest_interval_gps());
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a text event such as "STILL (70%)"; an activity type outside the switch keeps its
     * number as its name. The event is written only when vehicle and IMEI are known and the buffer
     * is already ready; otherwise it is dropped, not queued.
     */
    private void enviaAlBuffeEventoCambioEstadoParaDebug(int nuevaActividadDetectada, int confiancaEnActividad) {
        if (session != null) {
            String nombreActividadDetectada = Integer.toString(nuevaActividadDetectada);
            switch (nuevaActividadDetectada) {
                case DetectedActivity.IN_VEHICLE:
                    nombreActividadDetectada = "IN_VEHICLE";
                    break;
                case DetectedActivity.ON_BICYCLE:
                    nombreActividadDetectada = "ON_BICYCLE";
                    break;
                case DetectedActivity.ON_FOOT:
                    nombreActividadDetectada = "ON_FOOT";
                    break;
                case DetectedActivity.STILL:
                    nombreActividadDetectada = "STILL";
                    break;
                case DetectedActivity.UNKNOWN:
                    nombreActividadDetectada = "UNKNOWN";
                    break;
                case DetectedActivity.TILTING:
                    nombreActividadDetectada = "TILTING";
                    break;
                case DetectedActivity.WALKING:
                    nombreActividadDetectada = "WALKING";
                    break;
            }
            String vehicle = session.getVehicleLogin();
            String imei = session.getDeviceIMEI();
            DateTime fechaHoraUTCEnviada = new DateTime(DateTimeZone.UTC);
            if (vehicle != null && imei != null) {
                String detalleEvento = nombreActividadDetectada + " (" + Integer.toString(confiancaEnActividad) + "%)";
                EventoAEnviar evento = new EventoAEnviar(imei, vehicle, fechaHoraUTCEnviada, detalleEvento, false);
                if (GestorDelBuffer.getEstaElBufferListoParaEmpezarARecibir()) {
                    GestorDelBuffer.añadeAlBuffer(evento);
                }
            }
        }
    }

    /**********************************************************************************************
     * CÓDIGO PARA ENLAZAR Y DESENLAZAR DEL SERVICIO DE TRACKING (TRACKING SERVICE)
     *********************************************************************************************/
    private TrackingService mService;
    /**
     * Runs on the main thread once the bind connects; it is the only place that sets the bound
     * flag and releases the latch that onHandleIntent waits on.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            TrackingService.LocalBinder binder = (TrackingService.LocalBinder) service;
            if (binder != null) {
                mService = binder.getService();
                if (mService != null) {
                    estaEnlazadoElServicio = true;
                    enlazado.countDown();
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared: mService keeps its reference and the latch stays released,
            // so later intents skip the service calls without waiting.
            estaEnlazadoElServicio = false;
        }
    };

    private boolean estaEnlazadoElServicio = false;
    /**
     * One-shot latch: counted down at most once per instance.
     */
    private final CountDownLatch enlazado = new CountDownLatch(1);

    private void enlazaConServicioTracking() {
        try {
            // Skips a second bind when a connection is already in place.
            if (!estaEnlazadoElServicio) {
                bindService(new Intent(this, TrackingService.class), connection, BIND_AUTO_CREATE);     //Enlazamos con el servicio
            }
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // The bind asked for in onCreate is released whether or not it has connected yet or
            // has since disconnected. Only a bindService that threw leaves nothing to unbind.
            unbindService(connection);
            estaEnlazadoElServicio = false;
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
    }
}
