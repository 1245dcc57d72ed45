/*
 * Pairs a response summary with an array of VehicleRefueling results, both given to the only
 * constructor.
 */
package es.selritia.mdtservices;

public class GetVehicleRefuelingsResponse {
	
	private ResponseSummary responseSummary;
	/**
	 * The array is stored as passed, with no copy or null check.
	 */
	private VehicleRefueling[] results;
	
	public GetVehicleRefuelingsResponse(ResponseSummary responseSummary, 
			VehicleRefueling[] results) {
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
	
	public VehicleRefueling[] getResults() {
		return results;
	}

	public void setResults(VehicleRefueling[] results) {
		this.results = results;
	}	
}
