/*
 * Holds a message text and an int type.
 */
package es.selritia.mdtservices;

public class MessageType {
	
	private String Text;
	private int Type;
	
	/**
	 * The type parameter is an Integer unboxed into the int field, so passing null throws
	 * NullPointerException.
	 */
	public MessageType(String text, Integer type){
		super();
		
		Text = text;
		Type = type;
	}
	
	public String getText() {
		return Text;
	}

	public void setText(String text) {
		Text = text;
	}

	public int getType() {
		return Type;
	}

	public void setType(int type) {
		Type = type;
	}
}
