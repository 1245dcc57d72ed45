// Stand-in for ksoap2-android, written for this project: only the members the app calls.
package org.ksoap2;

/** The SOAP versions the app asks for, with their envelope namespaces. */
public class SoapEnvelope {

    public static final int VER11 = 110;
    public static final int VER12 = 120;

    public static final String ENV11 = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String ENV12 = "http://www.w3.org/2003/05/soap-envelope";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";

    /** VER11 or VER12. */
    public int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    /** The envelope namespace of this version. */
    public String envelopeNamespace() {
        return version == VER12 ? ENV12 : ENV11;
    }
}
