/*
 * Carries a response summary, a string result, and a fleet id and name, all given to the single
 * four-argument constructor and changeable through setters.
 */
package es.selritia.mdtservices;

public class GetCredentialsResponse {
	
	private ResponseSummary responseSummary;
	/**
	 * This string is read and written through getAppKey and setAppKey; no field is named appKey.
	 */
	private String result;
	private int fleetId;
	private String fleetName;
	
	public GetCredentialsResponse(ResponseSummary responseSummary, 
			String result, 
			int fleetId, 
			String fleetName) {
		super();
		this.responseSummary = responseSummary;
		this.result = result;
		this.fleetId = fleetId;
		this.fleetName = fleetName;
	}
	
	public ResponseSummary getResponseSummary() {
		return responseSummary;
	}
	
	public void setResponseSummary(ResponseSummary responseSummary) {
		this.responseSummary = responseSummary;
	}
	
	public String getAppKey() {
		return result;
	}
	
	public void setAppKey(String result) {
		this.result = result;
	}
	
	public int getFleetId() {
		return fleetId;
	}

	public void setFleetId(int fleetId) {
		this.fleetId = fleetId;
	}
	
	public String getFleetName() {
		return fleetName;
	}

	public void setFleetName(String fleetName) {
		this.fleetName = fleetName;
	}
	
	
}
