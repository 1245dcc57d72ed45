/*
 * Base for the items queued for sending to a web service: each carries a device IMEI, a license
 * plate, a UTC event time, a retry counter and a sent flag. Subclasses supply a type id and extend
 * the two semicolon-separated frames built here. The storage frame also holds the retry count and
 * the sent flag. The shorter web-service frame is used to tell whether two items carry the same
 * data. Booleans are written as 0 or 1 in both frames.
 */
package es.selritia.services.buffer;

import java.util.Date;

import org.joda.time.DateTime;

public abstract class DatoAEnviar {

	protected String		imei;
	protected String		vLicensePlate;
	protected DateTime		eventTimeUTC;							// Fecha en formato UTC
	/**
	 * Starts at 0 in both constructors and only grows through incrementaEnUnoNumIntentosEnvio,
	 * since it has no setter.
	 */
	private int				numIntentosEnvio;
	protected boolean		seHaEnviadoAlWs;

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getvLicensePlate() {
		return vLicensePlate;
	}

	public void setvLicensePlate(String vLicensePlate) {
		this.vLicensePlate = vLicensePlate;
	}

	public DateTime getEventTimeUTC() {
		return eventTimeUTC;
	}

	public void setEventTimeUTC(DateTime eventTimeUTC) {
		this.eventTimeUTC = eventTimeUTC;
	}

	/**
	 * Returns null when no event time is set, because the exception from the missing DateTime is
	 * caught and swallowed.
	 */
	public Date getEventTimeToDate () {
		Date dateAux = null;
		try {
			dateAux = new Date (eventTimeUTC.getMillis());
		} catch (Exception e) {}
		return dateAux;
	}
	
	public int getNumIntentosEnvio() {
		return numIntentosEnvio;
	}

	public void incrementaEnUnoNumIntentosEnvio() {
		numIntentosEnvio++;
	}

	public boolean isSeHaEnviadoAlWs() {
		return seHaEnviadoAlWs;
	}

	public void setSeHaEnviadoAlWs(boolean seHaEnviadoAlWs) {
		this.seHaEnviadoAlWs = seHaEnviadoAlWs;
	}

	/**
	 * Type ids written as the first field of each frame; the buffer loader switches on this value
	 * to choose which subclass to rebuild.
	 */
	public static final int	ID_TIPO_DATO_POSICION	= 101;
	public static final int	ID_TIPO_DATO_EVENTO		= 102;
	public static final int	ID_TIPO_DATO_ESTADO		= 103;
	
	
	public static final String EVENT_TYPE_BOOT						= "BOOT";
	public static final String EVENT_TYPE_LOW_BATTERY				= "LOW BATTERY";
	public static final String EVENT_TYPE_SHUTDOWN					= "SHUTDOWN";
	public static final String EVENT_TYPE_BATTERY_OKAY				= "BATTERY OK";
	public static final String EVENT_TYPE_TRACKING_ON				= "TRACKING ON";
	public static final String EVENT_TYPE_TRACKING_OFF				= "TRACKING OFF";
	public static final String EVENT_TYPE_GPS_ON					= "GPS ON";
	public static final String EVENT_TYPE_GPS_OFF					= "GPS OFF";
	public static final String EVENT_BATTERY_POWER_CONNECTED 		= "BATTERY_POWER_CONNECTED";
	public static final String EVENT_BATTERY_POWER_DISCONNECTED 	= "BATTERY_POWER_DISCONNECTED";
	public static final String EVENT_AIRPLANE_MODE_ON 				= "AIRPLANE MODE ON";
	public static final String EVENT_AIRPLANE_MODE_OFF 				= "AIRPLANE MODE OFF";
	public static final String EVENT_DISPONIBLE 					= "DISPONIBLE";
	public static final String EVENT_FUERA_DE_SERVICIO 				= "FUERA DE SERVICIO";
	
	protected int id_tipo_dato;

	public abstract boolean esIgualATramaWs(String tramaWs);
	
	public abstract int getId_Tipo_Dato();
	
	public DatoAEnviar() {
		imei = null;
		vLicensePlate = null;
		eventTimeUTC = null;
		numIntentosEnvio = 0;
		seHaEnviadoAlWs = false;
	}

	public DatoAEnviar(String imei, String vLicensePlate, DateTime eventTimeUTC,
			boolean seHaEnviadoAlWs) {
		this.imei = imei;
		this.vLicensePlate = vLicensePlate;
		this.eventTimeUTC = eventTimeUTC;
		this.numIntentosEnvio = 0;
		this.seHaEnviadoAlWs = seHaEnviadoAlWs;
	}

	/**
	 * Returns null unless IMEI, plate and time are all set. Example: type 103, 2 attempts, IMEI A,
	 * plate B, time 5000 ms, not sent gives 103;2;A;B;5000;0, and subclasses append their own
	 * fields after it.
	 */
	public String getTramaToSerialize() {
		String aux = null;
		if ((imei != null) && (vLicensePlate != null)
				&& (eventTimeUTC != null)) {
			try {
				aux = getId_Tipo_Dato() + ";" + getNumIntentosEnvio() + ";"
						+ imei + ";" + vLicensePlate + ";"
						+ eventTimeUTC.getMillis() + ";"
						+ codificaBooleanAInteger(seHaEnviadoAlWs);
			} catch (Exception e) {
			}
		}
		return aux;
	}

	/**
	 * Same guard as the storage frame but without the retry count and sent flag, so items that
	 * differ only in delivery state produce equal frames.
	 */
	public String getTramaToWs() {
		String aux = null;
		if ((imei != null) && (vLicensePlate != null)
				&& (eventTimeUTC != null)) {
			try{
				aux = getId_Tipo_Dato() + ";" + imei + ";"
						+ vLicensePlate + ";" + eventTimeUTC.getMillis();				
			}catch (Exception e){	
			}
		}
		return aux;
	}
	
	/**
	 * If the objects are not equal, compares d's web-service frame with this item's using the
	 * subclass rule; a null d gives false.
	 */
	public boolean esIgualA (DatoAEnviar d) { 
		if (d != null) {
			if (this.equals(d))
				return true;
			else { 
				return esIgualATramaWs (d.getTramaToWs());
			}
		}
		return false;
	}
	
	/**
	 * Maps 0 to false and 1 to true; any other value also returns false.
	 */
	public static boolean decodificaIntegerABoolean (int valorInteger) {
		switch (valorInteger) {
			case 0: {
				return false;
			}
			case 1: {
				return true;
			}
			default: {
				Throwable exception = new Throwable ("No se permite un valor diferente de 0 o de 1, el valor pasado es = " + valorInteger);			
			}
		}
		return false;		
	}
	
	public static int codificaBooleanAInteger (boolean valorBoolean) {
		return ((valorBoolean) ? 1 : 0);
	}
	
}
