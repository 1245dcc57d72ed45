/*
 * Builds an enumeration of four status codes as string-backed singletons. Each constructor call
 * stores its instance in a static table keyed by the string. fromValue and fromString look strings
 * up in that table. readResolve returns the registered instance for the same string, and equals
 * compares by identity.
 */
package es.selritia.mdtservices;

import java.io.ObjectStreamException;
import java.util.HashMap;

public class ResponseStatusCode {
	public static final String _AuthenticationError = "AuthenticationError";
	public static final String _BadRequest = "BadRequest";
	public static final String _ServerError = "ServerError";
	public static final String _Success = "Success";
	/**
	 * The table is declared above the four constants, so it already exists when their constructors
	 * run; placed below them, the constructors would find it null.
	 */
	private static HashMap _table_ = new HashMap();  
    private String _value_;
    public static final ResponseStatusCode Success = new ResponseStatusCode(_Success);
    public static final ResponseStatusCode AuthenticationError = new ResponseStatusCode(_AuthenticationError);
    public static final ResponseStatusCode BadRequest = new ResponseStatusCode(_BadRequest);
    public static final ResponseStatusCode ServerError = new ResponseStatusCode(_ServerError);

    /**
     * The constructor is public, so new codes can be made, and an instance built with an existing
     * string replaces the earlier entry in the table.
     */
    public ResponseStatusCode(String value) {
        _value_ = value;
        _table_.put(_value_,this);
    }
    
    public String getValue() { return _value_;}
    public static ResponseStatusCode fromValue(String value) throws IllegalArgumentException {
        ResponseStatusCode enumeration = (ResponseStatusCode)
            _table_.get(value);
        // Unregistered strings throw IllegalArgumentException with no message:
        // fromValue("Success") returns Success, while fromValue("success") throws.
        if (enumeration==null) throw new IllegalArgumentException();
        return enumeration;
    }
    public static ResponseStatusCode fromString(String value) throws IllegalArgumentException {
        return fromValue(value);
    }
    /**
     * Equality is by reference, while hashCode uses the string; two instances built from the same
     * string are not equal.
     */
    public boolean equals(Object obj) {return (obj==this);}
    public int hashCode() { return toString().hashCode();}
    public String toString() { return _value_;}
    public Object readResolve() throws ObjectStreamException { return fromValue(_value_);}
}
