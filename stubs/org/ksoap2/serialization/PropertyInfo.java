// Stand-in for ksoap2-android, written for this project: only the members the app calls.
package org.ksoap2.serialization;

/** Name, namespace, type and value of one property. */
public class PropertyInfo {

    public static final Class OBJECT_CLASS = Object.class;
    public static final Class STRING_CLASS = String.class;
    public static final Class INTEGER_CLASS = Integer.class;
    public static final Class LONG_CLASS = Long.class;
    public static final Class BOOLEAN_CLASS = Boolean.class;

    public String name;
    /** Null means the element takes the namespace of its parent. */
    public String namespace;
    public Object type = OBJECT_CLASS;
    public Object value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public Object getType() {
        return type;
    }

    public void setType(Object type) {
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return name + " : " + value;
    }
}
