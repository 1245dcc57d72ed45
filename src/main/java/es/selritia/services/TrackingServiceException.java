/*
 * Checked exception carrying only a message; the constant is a ready message for a tracking
 * service stopped by something outside it.
 */
package es.selritia.services;

public class TrackingServiceException  extends Exception {

    public static final String MSG_ONDESTROY_AJENO = "Servicio parado por algo ajeno al servicio de tracking.";

    public TrackingServiceException(String message) {
        super(message);
    }
}
