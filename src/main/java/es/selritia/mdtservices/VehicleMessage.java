/*
 * Describes one message by its text, its time as a java.util.Date and a flag marking whether it
 * came from the vehicle.
 */
package es.selritia.mdtservices;

import java.util.Date;

public class VehicleMessage {

	private String Text;
	/**
	 * The Date is stored and returned as the same reference, so changing it outside alters this
	 * message's time.
	 */
	private Date Time;
	private boolean FromVehicle;
	
	public VehicleMessage(String text, Date time, boolean fromVehicle) {
		super();
		Text = text;
		Time = time;
		FromVehicle = fromVehicle;
	}

	public String getText() {
		return Text;
	}

	public void setText(String text) {
		Text = text;
	}

	public Date getTime() {
		return Time;
	}

	public void setTime(Date time) {
		Time = time;
	}

	public boolean getFromVehicle() {
		return FromVehicle;
	}

	public void setFromVehicle(boolean fromVehicle) {
		FromVehicle = fromVehicle;
	}

}
