/*
 * Groups a response summary with four numeric settings: three long intervals and an int accuracy.
 * They are filled either by the five-argument constructor or by setters after the no-argument one.
 */
package es.selritia.mdtservices;

public class GetConfigMDTVehicleResponse {
	
	/**
	 * After the no-argument constructor this stays null and the four numbers stay 0 until their
	 * setters run.
	 */
	private ResponseSummary responseSummary;
	private long intervalGPS;
	private long fastestIntervalGPS;
	private long intervalWS;
	private int accuracyGPS;

	public ResponseSummary getResponseSummary() {
		return responseSummary;
	}

	public void setResponseSummary(ResponseSummary responseSummary) {
		this.responseSummary = responseSummary;
	}
	
	//region intervalGPS
	public long getIntervalGPS() {
		return intervalGPS;
	}

	public void setIntervalGPS(long intervalGPS) {
		this.intervalGPS = intervalGPS;
	}
	//endregion
	
	//region fastestIntervalGPS
	public long getFastestIntervalGPS() {
		return fastestIntervalGPS;
	}

	public void setFastestIntervalGPS(long fastestIntervalGPS) {
		this.fastestIntervalGPS = fastestIntervalGPS;
	}
	//endregion
	
	//region intervalWS
	public long getIntervalWS() {
		return intervalWS;
	}

	public void setIntervalWS(long intervalWS) {
		this.intervalWS = intervalWS;
	}
	//endregion
	
	//region accuracyGPS
	public int getAccuracyGPS() {
		return accuracyGPS;
	}

	public void setAccuracyGPS(int accuracyGPS) {
		this.accuracyGPS = accuracyGPS;
	}
	//endregion
	
	public GetConfigMDTVehicleResponse(){}
	
	/**
	 * Arguments follow field order; the three long intervals sit side by side, so swapping
	 * intervalGPS, fastestIntervalGPS and intervalWS at a call site still compiles.
	 */
	public GetConfigMDTVehicleResponse(ResponseSummary responseSummary,
			long intervalGPS,
			long fastestIntervalGPS,
			long intervalWS,
			int accuracyGPS) {
		super();
		
		this.responseSummary = responseSummary;
		this.intervalGPS = intervalGPS; 
		this.fastestIntervalGPS = fastestIntervalGPS; 
		this.intervalWS = intervalWS; 
		this.accuracyGPS = accuracyGPS;	}
}
