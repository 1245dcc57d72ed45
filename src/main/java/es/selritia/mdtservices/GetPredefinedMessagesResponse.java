/*
 * Pairs a response summary with an array of MessageType entries; both come through the only
 * constructor and can be replaced by setters.
 */
package es.selritia.mdtservices;

public class GetPredefinedMessagesResponse {

	private ResponseSummary responseSummary;
	
	public ResponseSummary getResponseSummary() {
		return responseSummary;
	}

	public void setResponseSummary(ResponseSummary responseSummary) {
		this.responseSummary = responseSummary;
	}
	
	/**
	 * The array reference is kept as given, so changes to its elements elsewhere show up here.
	 */
	private MessageType[] predefinedMessages;
	
	public MessageType[] getPredefinedMessages() {
		return predefinedMessages;
	}

	public void setPredefinedMessages(MessageType[] predefinedMessages) {
		this.predefinedMessages = predefinedMessages;
	}

	public GetPredefinedMessagesResponse(ResponseSummary responseSummary, 
			MessageType[] predefinedMessages) {
		super();
		this.responseSummary = responseSummary; 
		this.predefinedMessages = predefinedMessages;
	}
}
