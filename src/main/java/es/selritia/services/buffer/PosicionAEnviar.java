/*
 * Holds one GPS position reading waiting to be sent, adding coordinates, speed, course, accuracy
 * and battery to the fields kept by DatoAEnviar. Both text frames are built by taking the parent's
 * frame and appending these six values in a fixed order, separated by semicolons. If the parent's
 * frame is null, the result is null too. esIgualATramaWs compares a received frame against the
 * web-service frame built this way.
 */
package es.selritia.services.buffer;

import org.joda.time.DateTime;

public class PosicionAEnviar extends DatoAEnviar {
	private double latitude;
	private double longitude;
	private double speed;
	private double course;
	private double accuracy;
	private double battery;
	
	public double getLatitude() {
		return latitude;
	}
	
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	
	public double getLongitude() {
		return longitude;
	}
	
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	
	public double getSpeed() {
		return speed;
	}
	
	public void setSpeed(double speed) {
		this.speed = speed;
	}
	
	public double getCourse() {
		return course;
	}
	
	public void setCourse(double course) {
		this.course = course;
	}
	
	public double getAccuracy() {
		return accuracy;
	}
	
	public void setAccuracy(double accuracy) {
		this.accuracy = accuracy;
	}
	public double getBattery() {
		return battery;
	}
	
	public void setBattery(double battery) {
		this.battery = battery;
	}
	
	/**
	 * Every measurement starts at 0.0, so an unset reading serialises as "0.0" rather than being
	 * left out.
	 */
	public PosicionAEnviar() {
		super();
		this.latitude = 0.0;
		this.longitude = 0.0;
		this.speed= 0.0;
		this.course=0.0;
		this.accuracy = 0.0;
		this. battery = 0.0;
	}
	
	/**
	 * The value passed as SpeedKmt is stored unchanged in speed; no unit conversion happens here.
	 */
	public PosicionAEnviar(String imei, String vLicensePlate,
			DateTime dateTime, double latitude, double longitude,
			double SpeedKmt, double course, double accuracy, double battery, boolean seHaEnviadoAlWs) {
		super(imei, vLicensePlate, dateTime, seHaEnviadoAlWs);
		
		this.latitude = latitude;
		this.longitude = longitude;
		this.speed = SpeedKmt;
		this.course=course;
		this.accuracy = accuracy;
		this.battery = battery;
	}
	
	/**
	 * Appends latitude, longitude, speed, course, accuracy and battery to the parent's frame. For
	 * a parent frame P with latitude 40.5 and every other value 0.0, the result is
	 * "P;40.5;0.0;0.0;0.0;0.0;0.0". A null parent frame, or any exception while appending, returns
	 * null.
	 */
	public String getTramaToSerialize()
	{
		String trama=super.getTramaToSerialize();
		if (trama!=null)
		{
			try{
				trama+=";" +Double.toString(this.latitude) +
					 ";" +Double.toString(this.longitude) +
					 ";" +Double.toString(this.speed) +
					 ";" +Double.toString(this.course) +
					 ";" +Double.toString(this.accuracy) + 
					 ";" +Double.toString(this.battery);
			}catch(Exception e){
				trama=null;
			}
		}
		return trama;
	}
	
	/**
	 * Uses the same six fields in the same order as getTramaToSerialize, but starts from the
	 * parent's web-service frame.
	 */
	public String getTramaToWs()
	{
		String trama=super.getTramaToWs();
		if (trama!=null)
		{
			try{
				trama+=";" +Double.toString(this.latitude) +
					 ";" +Double.toString(this.longitude) +
					 ";" +Double.toString(this.speed) +
					 ";" +Double.toString(this.course) +
					 ";" +Double.toString(this.accuracy) +
					 ";" +Double.toString(this.battery);
			}catch(Exception e){
				trama=null;
			}
		}
		return trama;
	}

	/**
	 * Returns true only when the given frame equals the frame getTramaToWs builds now, character
	 * for character. It returns false when either frame is null.
	 */
	public boolean esIgualATramaWs(String trama)
	{
		if (trama!=null)
		{
			String tramaWs=this.getTramaToWs();
			if (tramaWs!=null)
			{
				return trama.equals(tramaWs);
			}
		}
		return false;
	}

	@Override
	public int getId_Tipo_Dato() {
		return ID_TIPO_DATO_POSICION;
	}
}
