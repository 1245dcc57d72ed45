/*
 * Background WorkManager job that writes a buffer event recording that it ran, with the prior
 * available status, and then starts TrackingService again if the session is logged in and
 * available.
 */
package es.selritia.services;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import es.selritia.services.buffer.EventoAEnviar;
import es.selritia.services.buffer.GestorDelBuffer;
import es.selritia.speedmdt.SessionManager;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class RescueTrackingServicesWorker extends Worker {

    private SessionManager sessionManager;

    public RescueTrackingServicesWorker(Context context, WorkerParameters params) {
        super(context, params);
        sessionManager = new SessionManager(context);
    }

    @Override
    public ListenableWorker.Result doWork() {
        ListenableWorker.Result respuesta = ListenableWorker.Result.success();
        if (sessionManager != null) {
            try {
                // The run-log event is written only when the buffer is already ready; otherwise
                // this run leaves no record in it.
                if (GestorDelBuffer.getEstaElBufferListoParaEmpezarARecibir()) {
                    DateTime fechaHoraUTCEnviada = new DateTime( DateTimeZone.UTC );
                    // toString is called on getAvailableStatus(), so a null status throws here and
                    // the run ends as a failure.
                    EventoAEnviar evento = new EventoAEnviar(sessionManager.getDeviceIMEI(), sessionManager.getVehicleLogin(), fechaHoraUTCEnviada, "RescueTrackingServicesWorker.doWork() ejecutado con estado previo de available = " + sessionManager.getAvailableStatus().toString(), false);
                    GestorDelBuffer.añadeAlBuffer(evento);
                }

                if (sessionManager.isLoggedIn()) {
                    if (sessionManager.getAvailableStatus()) {
                        //Inicia el servicio de TRACKING si está logueado y con 'available == true'.
                        Intent serviceIntent = new Intent(getApplicationContext(), TrackingService.class);
                        // Android O and later need startForegroundService for a start made from
                        // the background.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            getApplicationContext().startForegroundService(serviceIntent);
                        } else {
                            getApplicationContext().startService(serviceIntent);
                        }
                    }
                }
            } catch (Exception ex) {
                // Only an exception gives failure; a run that starts nothing still reports
                // success.
                respuesta = ListenableWorker.Result.failure();
                FirebaseCrashlytics.getInstance().log("Excepción en RescueTrackingServicesWorker.doWork()");
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }

        return respuesta;
    }
}
