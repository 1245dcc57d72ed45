/*
 * Pairs a response summary with one boolean tracking flag, set through the two-argument
 * constructor or by setters after the empty one.
 */
package es.selritia.mdtservices;

public class GetTrackingStatusResult {
	
	private ResponseSummary responseSummary;
	
	public ResponseSummary getResponseSummary() {
		return responseSummary;
	}

	public void setResponseSummary(ResponseSummary responseSummary) {
		this.responseSummary = responseSummary;
	}

	/**
	 * Stays false when the no-argument constructor is used and the setter is not called.
	 */
	private boolean trackingStatus;

	public boolean isTrackingStatus() {
		return trackingStatus;
	}

	public void setTrackingStatus(boolean trackingStatus) {
		this.trackingStatus = trackingStatus;
	}
	
	public GetTrackingStatusResult(){}
	
	public GetTrackingStatusResult(ResponseSummary responseSummary,
									boolean trackingStatus){
		
		this.responseSummary = responseSummary;
		this.trackingStatus = trackingStatus;
	}

}
