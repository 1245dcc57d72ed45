/*
 * Pairs a response summary with an array of boolean flags, set through the two-argument
 * constructor or by setters after the empty one.
 */
package es.selritia.mdtservices;

public class ResponseDataSummary {

	private ResponseSummary responseSummary;
	/**
	 * The array is stored as given; the code assigns no meaning to its length or positions.
	 */
	private boolean[] dataSummary;
	
	public ResponseSummary getResponseSummary() {
		return responseSummary;
	}

	public void setResponseSummary(ResponseSummary responseSummary) {
		this.responseSummary = responseSummary;
	}

	public boolean[] getDataSummary() {
		return dataSummary;
	}

	public void setDataSummary(boolean[] dataSummary) {
		this.dataSummary = dataSummary;
	}
	
	public ResponseDataSummary(){}
	
	public ResponseDataSummary(ResponseSummary responseSummary, boolean[] dataSummary){
		this.responseSummary = responseSummary;
		this.dataSummary = dataSummary;
	}

}
