/*
 * Listens for system broadcasts (boot, power connection, airplane mode, location providers,
 * shutdown, battery level). While the session is logged in and available, it turns each broadcast
 * into a text EventoAEnviar for GestorDelBuffer. Boot also starts TrackingService and shutdown
 * stops it; both update a static shutdown flag that other classes can read. Events the buffer
 * cannot take yet go into a synchronized per-instance list, and an asynchronous load is requested;
 * the listener registered in the constructor drains that list when GestorDelBuffer reports it is
 * ready. A static last-known GPS state suppresses provider broadcasts that do not change GPS.
 */
package es.selritia.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import es.selritia.services.buffer.DatoAEnviar;
import es.selritia.services.buffer.EventoAEnviar;
import es.selritia.services.buffer.GestorDelBuffer;
import es.selritia.services.buffer.IGestorDelBufferEventos;
import es.selritia.speedmdt.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class CustomBroadcastReceiver extends BroadcastReceiver {
    /**
     * Created from the first Context received and reused for later broadcasts to this instance.
     */
    private SessionManager session = null;
    /**
     * Holds events the buffer refused or that arrived before it was ready; filled in onReceive and
     * emptied in eventoBufferListo, which may run on different threads, hence the synchronized
     * wrapper.
     */
    private List<DatoAEnviar> pendienteEnviarAlBuffer = null;
    /**
     * Three states: null means unknown, so the next provider change is always reported; true or
     * false is the GPS state last reported.
     */
    private static Boolean ultimoEstadoConocidoGps = null;

    /**
     * Set on SHUTDOWN and cleared on BOOT_COMPLETED, both only while logged in and available.
     */
    private static boolean hayEventoApagadoDeDispositivo = false;

    public static boolean getHayEventoApagadoDeDispositivo() {
        return hayEventoApagadoDeDispositivo;
    }

    /**
     * Every instance registers its own listener with GestorDelBuffer, so each one drains its own
     * pending list.
     */
    public CustomBroadcastReceiver() {
        //Creamos la lista de eventos síncrona y la inicializamos con una capacidad de 1.
        pendienteEnviarAlBuffer = Collections.synchronizedList(new ArrayList<DatoAEnviar>(1));

        //Nos suscribimos a los eventos del gestor del buffer.
        GestorDelBuffer.addOnEventReceiver(receptorEventosDelGestorDelBuffer);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (session == null)
            session = new SessionManager(context);
        EventoAEnviar evento = null;

        if (session != null) {
            // Nothing is reported unless logged in and available; in that case the else branch
            // below forgets the GPS state instead.
            if (session.isLoggedIn() && session.getAvailableStatus()) {
                if (intent != null) {
                    try {
                        // A null action makes the string switch throw, which the catch below
                        // handles like any other failure. Each case builds an event only when both
                        // IMEI and vehicle are known; an action not listed leaves evento null, so
                        // nothing is sent.
                        switch (intent.getAction()) {
                            /*
                            BOOT_COMPLETED - El sistema ha terminado de arrancar.
                             */
                            case Intent.ACTION_BOOT_COMPLETED:
                                hayEventoApagadoDeDispositivo = false;
                                // The tracking service is started even when no event can be built.
                                iniciaElServicioDeTracking(context);
                                if (session != null) {
                                    String vehicle = session.getVehicleLogin();
                                    String imei = session.getDeviceIMEI();
                                    DateTime fechaHoraUTCEnviada = new DateTime(DateTimeZone.UTC);
                                    if (imei != null && vehicle != null) {
                                        evento = new EventoAEnviar(imei, vehicle, fechaHoraUTCEnviada, "BOOT", false);
                                    }
                                }
                                break;

                            /*
                            ACTION_POWER_CONNECTED - Se ha conectado la alimentación externa al dispositivo.
                             */
                            case Intent.ACTION_POWER_CONNECTED:
                                if (session != null) {
                                    String vehicle = session.getVehicleLogin();
                                    String imei = session.getDeviceIMEI();
                                    DateTime fechaHoraUTCEnviada = new DateTime(DateTimeZone.UTC);
                                    if (imei != null && vehicle != null) {
                                        evento = new EventoAEnviar(imei, vehicle, fechaHoraUTCEnviada, "BATTERY_POWER_CONNECTED", false);
                                    }
                                }
                                break;

                            /*
                            ACTION_POWER_DISCONNECTED - Se ha desconectado la alimentación externa del dispositivo.
                             */
                            case Intent.ACTION_POWER_DISCONNECTED:
                                if (session != null) {
                                    String vehicle = session.getVehicleLogin();
                                    String imei = session.getDeviceIMEI();
                                    DateTime fechaHoraUTCEnviada = new DateTime(DateTimeZone.UTC);
                                    if (imei != null && vehicle != null) {
                                        evento = new EventoAEnviar(imei, vehicle, fechaHoraUTCEnviada, "BATTERY_POWER_DISCONNECTED", false);
                                    }
                                }
                                break;

                            /*
                            ACTION_AIRPLANE_MODE_CHANGED - Se ha activado o desactivado el modo avión.

                            Intent extras:
                                "state" (Boolean) - true si el modo avión está activado, false si está desactivado
                            */
                            case Intent.ACTION_AIRPLANE_MODE_CHANGED:
                                if (session != null) {
                                    // A missing state extra reads as false and is reported as
                                    // AIRPLANE MODE OFF.
                                    boolean isAirplaneModeOn = intent.getBooleanExtra("state", false);
                                    String vehicle = session.getVehicleLogin();
                                    String imei = session.getDeviceIMEI();
                                    DateTime fechaHoraUTCEnviada = new DateTime(DateTimeZone.UTC);
                                    if (imei != null && vehicle != null) {
                                        if (isAirplaneModeOn) {
                                            evento = new EventoAEnviar(imei, vehicle, fechaHoraUTCEnviada, "AIRPLANE MODE ON", false);
                                        } else {
                                            evento = new EventoAEnviar(imei, vehicle, fechaHoraUTCEnviada, "AIRPLANE MODE OFF", false);
                                        }
                                    }
                                }
                                break;

                            /*
                            PROVIDERS_CHANGED - Ha cambiado la disponibilidad de los proveedores de localización.
                            Solo se envía evento si el estado del GPS difiere del último conocido.
                             */
                            case LocationManager.PROVIDERS_CHANGED_ACTION:
                                if (session != null) {
                                    // GPS changes are only watched while tracking is wanted;
                                    // otherwise the stored state is left as it is.
                                    if (session.getHayQueHacerTracking()) {
                                        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                                        if (locationManager != null) {
                                            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                                            // Only a change is reported: with the stored state
                                            // null and GPS on, GPS ON is sent and true stored; a
                                            // later broadcast that still finds GPS on sends
                                            // nothing. The state is stored before the IMEI and
                                            // vehicle check, so a change skipped for lack of them
                                            // is not reported later.
                                            if (ultimoEstadoConocidoGps == null || !ultimoEstadoConocidoGps.equals(isGPSEnabled)) {
                                                ultimoEstadoConocidoGps = isGPSEnabled;
                                                String vehicle = session.getVehicleLogin();
                                                String imei = session.getDeviceIMEI();
                                                DateTime fechaHoraUTCEnviada = new DateTime(DateTimeZone.UTC);
                                                if (imei != null && vehicle != null) {
                                                    if (isGPSEnabled) {
                                                        evento = new EventoAEnviar(imei, vehicle, fechaHoraUTCEnviada, "GPS ON", false);
                                                    } else {
                                                        evento = new EventoAEnviar(imei, vehicle, fechaHoraUTCEnviada, "GPS OFF", false);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                break;

                            /*
                            ACTION_SHUTDOWN - El dispositivo se está apagando.
                             */
                            case Intent.ACTION_SHUTDOWN:
                                hayEventoApagadoDeDispositivo = true;
                                if (session != null) {
                                    String vehicle = session.getVehicleLogin();
                                    String imei = session.getDeviceIMEI();
                                    DateTime fechaHoraUTCEnviada = new DateTime(DateTimeZone.UTC);
                                    if (imei != null && vehicle != null) {
                                        evento = new EventoAEnviar(imei, vehicle, fechaHoraUTCEnviada, "SHUTDOWN", false);
                                    }
                                }
                                // The SHUTDOWN event is built before the service is stopped and is
                                // delivered after the switch like the others.
                                paraElServicio(context);
                                break;

                            /*
                            ACTION_BATTERY_LOW - Batería baja en el dispositivo.
                             */
                            case Intent.ACTION_BATTERY_LOW:
                                if (session != null) {
                                    String vehicle = session.getVehicleLogin();
                                    String imei = session.getDeviceIMEI();
                                    DateTime fechaHoraUTCEnviada = new DateTime(DateTimeZone.UTC);
                                    if (imei != null && vehicle != null) {
                                        evento = new EventoAEnviar(imei, vehicle, fechaHoraUTCEnviada, "LOW BATTERY", false);
                                    }
                                }
                                break;

                            /*
                            ACTION_BATTERY_OKAY - La batería vuelve a estar bien después de haber estado baja.
                             */
                            case Intent.ACTION_BATTERY_OKAY:
                                if (session != null) {
                                    String vehicle = session.getVehicleLogin();
                                    String imei = session.getDeviceIMEI();
                                    DateTime fechaHoraUTCEnviada = new DateTime(DateTimeZone.UTC);
                                    if (imei != null && vehicle != null) {
                                        evento = new EventoAEnviar(imei, vehicle, fechaHoraUTCEnviada, "BATTERY OK", false);
                                    }
                                }
                                break;

                        }

                        // When the buffer is ready, the event is added and only goes to the
                        // pending list if the add is refused. When the buffer is not ready, the
                        // event is queued and an asynchronous load is requested; eventoBufferListo
                        // is where the queue is flushed.
                        if (evento != null) {
                            if (GestorDelBuffer.getEstaElBufferListoParaEmpezarARecibir()) {
                                if (!GestorDelBuffer.añadeAlBuffer(evento)) {
                                    if (pendienteEnviarAlBuffer != null)
                                        pendienteEnviarAlBuffer.add(evento);
                                }
                            } else {
                                if (pendienteEnviarAlBuffer != null)
                                    pendienteEnviarAlBuffer.add(evento);
                                GestorDelBuffer.cargaElBufferAsync(context);
                            }
                        }

                    } catch (Exception ex) {
                        // Any failure inside the switch or the delivery is shown with this text
                        // whatever the action, then logged and recorded in Crashlytics.
                        Toast.makeText(context, "Error en boot --> " + ex.getMessage(), Toast.LENGTH_LONG).show();
                        FirebaseCrashlytics.getInstance().log("Error en custom broadcast receiver");
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                }
            } else {
                // Forgetting the GPS state here means the first provider change after returning to
                // logged-in and available is always reported.
                if (ultimoEstadoConocidoGps != null)
                    ultimoEstadoConocidoGps = null;
            }
        }
    }

    /**********************************************************************************************
     * CÓDIGO PARA INICIAR EL SERVICIO DE TRACKING (TRACKING SERVICE)
     *********************************************************************************************/
    private void iniciaElServicioDeTracking(Context context) {
        // From Android O (API 26) on, a start from the background has to use
        // startForegroundService; older versions use startService.
        if (context != null) {
            Intent serviceIntent = new Intent(context, TrackingService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        }
    }

    private void paraElServicio(Context context) {
        if (context != null) {
            Intent serviceIntent = new Intent(context, TrackingService.class);
            context.stopService(serviceIntent);
        }
    }

    /**********************************************************************************************
     * CÓDIGO PARA GESTIONAR EL GESTOR DEL BUFFER (AÑADIENDO LOS DATOS PENDIENTES DE AÑADIR A ÉL).
     *********************************************************************************************/
    private IGestorDelBufferEventos receptorEventosDelGestorDelBuffer = new IGestorDelBufferEventos() {
        @Override
        public void eventoBufferSerializado(boolean exitoSerializando) {

        }

        @Override
        public void eventoBufferDeserializado(boolean exitoDeserializando) {

        }

        // Called when GestorDelBuffer reports it is ready. Iterating a synchronized list needs the
        // lock on the list itself, which also stops onReceive from adding while items are walked.
        // Only items the buffer accepts are removed; refused or null ones wait for the next ready
        // event.
        @Override
        public void eventoBufferListo() {
            if (pendienteEnviarAlBuffer != null) {
                synchronized (pendienteEnviarAlBuffer) {
                    if (pendienteEnviarAlBuffer.size() > 0) { //Si tiene algún dato sin enviar al buffer debido a que estaba el buffer cargando, lo añadimos ya que se trata de una lista de tipo sincronizada.
                        Iterator<DatoAEnviar> itr = pendienteEnviarAlBuffer.iterator();
                        while (itr.hasNext()) {
                            DatoAEnviar datoAEnviar = itr.next();
                            if (datoAEnviar != null) {
                                if (GestorDelBuffer.añadeAlBuffer(datoAEnviar)) { //Si se ha logrado añadir al buffer lo eliminamos de la lista de pendientes de enviar al buffer.
                                    itr.remove();
                                }
                            }
                        }

                    }
                }
            }
        }
    };
}
