/*
 * A status item saying whether the device is available, sent with type id 103. Both frames append
 * the availability flag as 0 or 1 to the base frame. Two items match when their web-service frames
 * are equal strings.
 */
package es.selritia.services.buffer;

import org.joda.time.DateTime;

public class EstadoAEnviar extends DatoAEnviar {

	private boolean available;
	
	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	public EstadoAEnviar() {
		super();
		this.available = false;
	}

	public EstadoAEnviar(String imei, String vLicensePlate,
			DateTime eventTimeUTC, boolean available, boolean seHaEnviadoAlWs) {
		super(imei, vLicensePlate, eventTimeUTC, seHaEnviadoAlWs);
		this.available = available;
	}

	@Override
	public String getTramaToSerialize() {
		String aux = super.getTramaToSerialize();
		if (aux != null)
			aux += ";" + codificaBooleanAInteger(available);
		return aux;
	}
	
	@Override
	public String getTramaToWs() {
		String aux = super.getTramaToWs();
		if (aux != null)
			aux += ";" + codificaBooleanAInteger(available);
		return aux;
	}
	
	/**
	 * False when either frame is null; otherwise exact string equality, so the type, IMEI, plate,
	 * time and availability must all match.
	 */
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
		return ID_TIPO_DATO_ESTADO;
	}

}
