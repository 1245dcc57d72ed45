package es.selritia.mdtservices;

/**
 * Only the three-argument constructor exists. Call passes the strings at positions 1 and 2 of
 * the login reply, which this class keeps as the vehicle name and the driver name.
 */
public class LoginDriverAndVehicleResponse {

	private ResponseSummary responseSummary;
	private String vehicleName;
	private String driverName;

	public LoginDriverAndVehicleResponse(ResponseSummary responseSummary,
			String vehicleName,
			String driverName) {
		super();
		this.responseSummary = responseSummary;
		this.vehicleName = vehicleName;
		this.driverName = driverName;
	}

	public ResponseSummary getResponseSummary() {
		return responseSummary;
	}

	public String getVehicleName() {
		return vehicleName;
	}

	public String getDriverName() {
		return driverName;
	}

}
