/*
 * Lists three status transitions as string-backed singletons registered in a static table: "Read",
 * "Started" and "Completed". Lookups by string go through fromValue, which fromString and
 * readResolve also use.
 */
package es.selritia.mdtservices;

import java.io.ObjectStreamException;
import java.util.HashMap;

public class ServiceStatusChange {
	
	public static final String _Read = "Read";
	public static final String _Started = "Started";
	public static final String _Completed = "Completed";
	
	/**
	 * Must stay above the constants so it is set when their constructors add entries.
	 */
	private static HashMap _table_ = new HashMap();  
    private String _value_;
    public static final ServiceStatusChange Read = new ServiceStatusChange(_Read);
    public static final ServiceStatusChange Started = new ServiceStatusChange(_Started);
    public static final ServiceStatusChange Completed = new ServiceStatusChange(_Completed);
    
    /**
     * The constructor is protected, so only subclasses and code in the same package can create
     * further values.
     */
    protected ServiceStatusChange(String value) {
        _value_ = value;
        _table_.put(_value_,this);
    }
    
    public String getValue() { return _value_;}
    
    public static ServiceStatusChange fromValue(String value) throws IllegalArgumentException {
        ServiceStatusChange enumeration = (ServiceStatusChange)
            _table_.get(value);
        // A string with no registered value throws IllegalArgumentException; for example,
        // fromValue("Pending") throws because only the three listed strings are registered.
        if (enumeration==null) throw new IllegalArgumentException();
        return enumeration;
    }
    public static ServiceStatusChange fromString(String value) throws IllegalArgumentException {
        return fromValue(value);
    }
    
    /**
     * Equality is by reference, while hashCode is derived from the string.
     */
    public boolean equals(Object obj) {return (obj==this);}
    public int hashCode() { return toString().hashCode();}
    public String toString() { return _value_;}
    public Object readResolve() throws ObjectStreamException { return fromValue(_value_);}
}
