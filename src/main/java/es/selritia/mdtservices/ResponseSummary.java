/*
 * Holds a ResponseStatusCode and a fault-reason string; both stay null after the no-argument
 * constructor until their setters run.
 */
package es.selritia.mdtservices;

public class ResponseSummary {
	private ResponseStatusCode statusCode;
	private String faultReason;

	public ResponseSummary(){
	}
	
	public ResponseSummary(ResponseStatusCode statusCode, String faultReason){
		this.statusCode = statusCode;
		this.faultReason = faultReason;
	}
	
	public ResponseStatusCode getStatusCode() {
		return statusCode;
	}
	
	public void setStatusCode(ResponseStatusCode statusCode) {
		this.statusCode = statusCode;
	}
	
	public String getFaultReason() {
		return faultReason;
	}
	
	public void setFaultReason(String faultReason) {
		this.faultReason = faultReason;
	}
}
