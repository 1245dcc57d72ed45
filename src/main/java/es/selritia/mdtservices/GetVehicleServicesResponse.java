/*
 * Pairs a response summary with an array of VehicleService results, both given to the only
 * constructor.
 */
package es.selritia.mdtservices;

public class GetVehicleServicesResponse {
	
	private ResponseSummary responseSummary;
	/**
	 * The array is stored as passed, with no copy or null check.
	 */
	private VehicleService[] results;
	
	public GetVehicleServicesResponse(ResponseSummary responseSummary, 
			VehicleService[] results) {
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
	
	public VehicleService[] getResults() {
		return results;
	}

	public void setResults(VehicleService[] results) {
		this.results = results;
	}
	
}
