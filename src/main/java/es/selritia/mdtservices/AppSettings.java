/*
 * Carries a vehicle id, a numeric application version and an array of predefined messages. They
 * are set together by the three-argument constructor, or one by one through setters after the
 * empty one.
 */
package es.selritia.mdtservices;

public class AppSettings {
	
	private String VehicleId;
	private double AppVersion;
	/**
	 * The array reference is stored and returned as passed, so the caller and this object share
	 * the same array.
	 */
	private MessageType[] PredefinedMessages;
	
	public AppSettings(){}
	
	public AppSettings(String vehicleId, double appVersion,
			MessageType[] predefinedMessages){
		super();
		
		VehicleId = vehicleId;
		AppVersion = appVersion;
		PredefinedMessages = predefinedMessages;
	}
	
	public String getVehicleId() {
		return VehicleId;
	}

	public void setVehicleId(String vehicleId) {
		VehicleId = vehicleId;
	}

	public double getAppVersion() {
		return AppVersion;
	}

	public void setAppVersion(double appVersion) {
		AppVersion = appVersion;
	}

	public MessageType[] getPredefinedMessages() {
		return PredefinedMessages;
	}

	public void setPredefinedMessages(MessageType[] predefinedMessages) {
		PredefinedMessages = predefinedMessages;
	}
}
