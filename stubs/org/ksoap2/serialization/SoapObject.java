// Stand-in for ksoap2-android, written for this project: only the members the app calls.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * A complex element: a request operation, a nested request object, or an element of the reply
 * that had child elements (or nothing at all). Properties keep their order.
 */
public class SoapObject implements KvmSerializable {

    private final String namespace;
    private final String name;
    private final List<PropertyInfo> properties = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public SoapObject addProperty(String name, Object value) {
        PropertyInfo info = new PropertyInfo();
        info.name = name;
        info.value = value;
        info.type = value == null ? PropertyInfo.OBJECT_CLASS : value.getClass();
        properties.add(info);
        return this;
    }

    public SoapObject addProperty(PropertyInfo info) {
        properties.add(info);
        return this;
    }

    /** Adds a nested object as a property named like the object, in its namespace. */
    public SoapObject addSoapObject(SoapObject child) {
        PropertyInfo info = new PropertyInfo();
        info.name = child.getName();
        info.namespace = child.getNamespace();
        info.value = child;
        info.type = SoapObject.class;
        properties.add(info);
        return this;
    }

    @Override
    public Object getProperty(int index) {
        return properties.get(index).value;
    }

    /** The first property with this name; a missing name throws. */
    public Object getProperty(String name) {
        for (PropertyInfo info : properties) {
            if (name.equals(info.name)) {
                return info.value;
            }
        }
        throw new RuntimeException("No property named " + name + " in " + this.name);
    }

    @Override
    public int getPropertyCount() {
        return properties.size();
    }

    @Override
    public void setProperty(int index, Object value) {
        properties.get(index).value = value;
    }

    @Override
    public void getPropertyInfo(int index, Hashtable table, PropertyInfo info) {
        PropertyInfo own = properties.get(index);
        info.name = own.name;
        info.namespace = own.namespace;
        info.type = own.type;
        info.value = own.value;
    }

    /** "anyType{name=value; ...; }", or "anyType{}" when there are no properties. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("anyType{");
        for (PropertyInfo info : properties) {
            sb.append(info.name).append('=').append(info.value).append("; ");
        }
        return sb.append('}').toString();
    }
}
