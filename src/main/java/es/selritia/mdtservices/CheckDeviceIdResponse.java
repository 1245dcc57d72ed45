/*
 * Pairs a response summary with one string result, both set by the only constructor.
 */
package es.selritia.mdtservices;

public class CheckDeviceIdResponse {
	
	private ResponseSummary responseSummary;
	private String result;
	
	public CheckDeviceIdResponse(ResponseSummary responseSummary, String result) {
		super();
		this.responseSummary = responseSummary;
		this.result = result;
	}
	
	public ResponseSummary getResponseSummary() {
		return responseSummary;
	}
	
	public void setResponseSummary(ResponseSummary responseSummary) {
		this.responseSummary = responseSummary;
	}
	
	/**
	 * The result field is what getVehicleId returns and setVehicleId replaces; there is no
	 * separate vehicle-id field.
	 */
	public String getVehicleId() {
		return result;
	}
	
	public void setVehicleId(String result) {
		this.result = result;
	}
	
	
}
