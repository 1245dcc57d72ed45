/*
 * An event item for a named device event, such as one of the base class event constants, sent with
 * type id 102. Its event type string is appended as the last field of both frames, and a missing
 * event type makes both frames null.
 */
package es.selritia.services.buffer;

import org.joda.time.DateTime;

public class EventoAEnviar extends DatoAEnviar {

	private String	eventType;										// GPS ON, GPS OFF, BOOT, TRACKING ON, etc.

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public EventoAEnviar() {
		super();
		this.eventType = null;
	}

	public EventoAEnviar(String imei, String vLicensePlate,
			DateTime eventTimeUTC, String eventType, boolean seHaEnviadoAlWs) {
		super(imei, vLicensePlate, eventTimeUTC, seHaEnviadoAlWs);
		this.eventType = eventType;
	}

	/**
	 * A null event type drops the whole frame instead of writing one without its last field, so a
	 * saved event record always has the field 6 that the loader reads.
	 */
	@Override
	public String getTramaToSerialize() {
		String aux = super.getTramaToSerialize();
		if (aux != null) {
			if (eventType != null) {
				try {
					aux += ";" + eventType;
				} catch (Exception e) {
					aux = null;
				}
			} else {
				aux = null;
			}
		}
		return aux;
	}

	@Override
	public String getTramaToWs() {
		String aux = super.getTramaToWs();
		if (aux != null) {
			if (eventType != null) {
				try {
					aux += ";" + eventType;
				} catch (Exception e) {
					aux = null;
				}
			} else {
				aux = null;
			}
		}
		return aux;
	}

	@Override
	public boolean esIgualATramaWs(String tramaWs) {
		if (tramaWs != null) {
			String tramaToWsAux = getTramaToWs();
			if (tramaToWsAux != null)
				return tramaWs.equals(tramaToWsAux);
		}
		return false;
	}

	@Override
	public int getId_Tipo_Dato() {
		return ID_TIPO_DATO_EVENTO;
	}
	
}
