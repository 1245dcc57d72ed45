/*
 * Pairs a response summary with an AppSettings object, set through the two-argument constructor or
 * by setters after the empty one.
 */
package es.selritia.mdtservices;

public class SyncAppSettingsResponse {
	
	private ResponseSummary responseSummary;
	
	public ResponseSummary getResponseSummary() {
		return responseSummary;
	}

	public void setResponseSummary(ResponseSummary responseSummary) {
		this.responseSummary = responseSummary;
	}
	
	/**
	 * Stays null after the no-argument constructor until setAppSettings is called.
	 */
	private AppSettings appSettings;

	public AppSettings getAppSettings() {
		return appSettings;
	}

	public void setAppSettings(AppSettings appSettings) {
		this.appSettings = appSettings;
	}
	
	public SyncAppSettingsResponse(){}
	
	public SyncAppSettingsResponse(ResponseSummary responseSummary,
			AppSettings appSettings){
		this.responseSummary = responseSummary;
		this.appSettings = appSettings;
	}

}
