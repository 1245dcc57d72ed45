/*
 * Pairs a response summary with an array of VehicleMessage results, both given to the only
 * constructor.
 */
package es.selritia.mdtservices;

public class GetVehicleMessagesResponse {
	
	private ResponseSummary responseSummary;
	/**
	 * The array is stored as passed, with no copy or null check.
	 */
	private VehicleMessage[] results;
	
	public GetVehicleMessagesResponse(ResponseSummary responseSummary, 
			VehicleMessage[] results) {
		super();
		this.responseSummary = responseSummary;
		this.results = results;
	}

	public ResponseSummary getResponseSummary() {
		return responseSummary;
	}
	
	public void setResponseSummary(ResponseSummary responseSummary) {
		this.responseSummary = responseSummary;
	}
	
	public VehicleMessage[] getResults() {
		return results;
	}

	public void setResults(VehicleMessage[] results) {
		this.results = results;
	}
	
}
