/*
 * Receives activity-transition results and keeps a static flag, readable by other classes, that is
 * true only while the latest transition is entering STILL. Each result also writes an ESTÁ EN
 * STILL or NO ESTÁ EN STILL event to the buffer.
 */
package es.selritia.services;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;

import es.selritia.services.buffer.EventoAEnviar;
import es.selritia.services.buffer.GestorDelBuffer;
import es.selritia.speedmdt.SessionManager;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class TransitionIntentService extends IntentService {

    private static boolean estaQuietoElDispositivo = false;

    public static boolean getEstaQuietoElDispositivo() {
        return estaQuietoElDispositivo;
    }

    private static final String TAG = "TransitionIntentService";

    public TransitionIntentService() {
        super(TAG);
        // Each new instance resets the shared flag to false before any result arrives.
        estaQuietoElDispositivo = false;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            if (ActivityTransitionResult.hasResult(intent)) {
                ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);
                List<ActivityTransitionEvent> listaTransitionEvents = result.getTransitionEvents();
                if (listaTransitionEvents != null) {
                    if (listaTransitionEvents.size() > 0) {
                        // Only the last event in the batch counts; earlier transitions in the same
                        // result are ignored.
                        ActivityTransitionEvent event = listaTransitionEvents.get(listaTransitionEvents.size() - 1);
                        if (event != null) {
                            // Exiting STILL, or entering or exiting any other activity, gives
                            // false.
                            estaQuietoElDispositivo = (event.getActivityType() == DetectedActivity.STILL) && (event.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_ENTER);
                            SessionManager session = new SessionManager(this);
                            String vehicle = session.getVehicleLogin();
                            String imei = session.getDeviceIMEI();
                            DateTime fechaHoraUTCEnviada = new DateTime( DateTimeZone.UTC );
                            EventoAEnviar evento;
                            if (estaQuietoElDispositivo) {
                                evento = new EventoAEnviar(imei, vehicle, fechaHoraUTCEnviada, "ESTÁ EN STILL", false);
                            } else {
                                evento = new EventoAEnviar(imei, vehicle, fechaHoraUTCEnviada, "NO ESTÁ EN STILL", false);
                            }
                            // If the buffer is not ready the event is dropped, though the flag has
                            // already been updated.
                            if (GestorDelBuffer.getEstaElBufferListoParaEmpezarARecibir()) {
                                GestorDelBuffer.añadeAlBuffer(evento);
                            }
                        }
                    }
                }
            }
        }
    }
}
