// Stand-in for ksoap2-android, written for this project: only the members the app calls.
package org.ksoap2.serialization;

import java.util.Hashtable;

/** An object written and read as a list of named properties. */
public interface KvmSerializable {

    Object getProperty(int index);

    int getPropertyCount();

    void setProperty(int index, Object value);

    /** Fills in info (at least its name) for the property at index. */
    void getPropertyInfo(int index, Hashtable properties, PropertyInfo info);
}
