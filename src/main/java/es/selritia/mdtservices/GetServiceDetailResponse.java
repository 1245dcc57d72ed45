/*
 * Pairs a response summary with one VehicleServiceDetail, both passed to the only constructor and
 * replaceable by setters.
 */
package es.selritia.mdtservices;

public class GetServiceDetailResponse {

	private ResponseSummary responseSummary;
	private VehicleServiceDetail vehicleServiceDetail;
	
	public GetServiceDetailResponse(ResponseSummary responseSummary, 
			VehicleServiceDetail vehicleServiceDetail) {
		
		super();
		
		this.responseSummary = responseSummary;
		// Arguments are stored without checks, so either part may be null.
		this.vehicleServiceDetail = vehicleServiceDetail;
	}
	
	public ResponseSummary getResponseSummary() {
		return responseSummary;
	}
	
	public void setResponseSummary(ResponseSummary responseSummary) {
		this.responseSummary = responseSummary;
	}
	
	public VehicleServiceDetail getVehicleServiceDetail() {
		return vehicleServiceDetail;
	}
	
	public void setVehicleServiceDetail(VehicleServiceDetail vehicleServiceDetail) {
		this.vehicleServiceDetail = vehicleServiceDetail;
	}
}
