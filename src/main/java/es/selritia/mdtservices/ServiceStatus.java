/*
 * Models four service states as string-backed singletons kept in a static lookup table. Creating
 * an instance registers it under its string. fromValue and fromString return the registered
 * instance or throw, and readResolve maps back through the same table.
 */
package es.selritia.mdtservices;

import java.io.ObjectStreamException;
import java.util.HashMap;

public class ServiceStatus {
	
	public static final String _Pending = "Pending";
	public static final String _Read = "Read";
	public static final String _Started = "Started";
	public static final String _Completed = "Completed";
	
	/**
	 * Declared before the constants so their constructors find an existing table during static
	 * initialization.
	 */
	private static HashMap _table_ = new HashMap();  
    private String _value_;
    public static final ServiceStatus Pending = new ServiceStatus(_Pending);
    public static final ServiceStatus Read = new ServiceStatus(_Read);
    public static final ServiceStatus Started = new ServiceStatus(_Started);
    public static final ServiceStatus Completed = new ServiceStatus(_Completed);
    
    /**
     * Being public, this constructor lets other code add states, and a repeated string overwrites
     * the earlier table entry.
     */
    public ServiceStatus(String value) {
        _value_ = value;
        _table_.put(_value_,this);
    }
    
    public String getValue() { return _value_;}
    
    public static ServiceStatus fromValue(String value) throws IllegalArgumentException {
        ServiceStatus enumeration = (ServiceStatus)
            _table_.get(value);
        // For example, fromValue("Read") yields Read, but "read" or any unregistered string throws
        // IllegalArgumentException.
        if (enumeration==null) throw new IllegalArgumentException();
        return enumeration;
    }
    public static ServiceStatus fromString(String value) throws IllegalArgumentException {
        return fromValue(value);
    }
    
    /**
     * Instances compare by reference; hashCode comes from the string value.
     */
    public boolean equals(Object obj) {return (obj==this);}
    public int hashCode() { return toString().hashCode();}
    public String toString() { return _value_;}
    public Object readResolve() throws ObjectStreamException { return fromValue(_value_);}
}
