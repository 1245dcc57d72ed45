// Stand-in for ksoap2-android, written for this project: only the members the app calls.
package org.ksoap2.serialization;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Writes the request object into a SOAP 1.1 or 1.2 envelope and reads the reply.
 * Reply elements with child elements become SoapObjects, text-only elements SoapPrimitives,
 * xsi:nil elements null, and empty elements empty SoapObjects ("anyType{}").
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

    /** Writes the operation's children in the operation's namespace (document/literal). */
    public boolean dotNet;

    private Object bodyOut;
    private Object response;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** Kept for the caller; elements are written without xsi:type, so it changes nothing. */
    public void addMapping(String namespace, String name, Class<?> clazz) {
    }

    /** The first child of the response element, converted; null when there is none. */
    public Object getResponse() {
        // This stub keeps only the first child element of the response element and drops any later
        // siblings; ksoap2 returns a Vector of all the children when there are several, and null
        // when there are none.
        return response;
    }

    // ---- writing ----

    /** The request envelope as UTF-8 bytes. */
    public byte[] writeRequest() {
        SoapObject op = (SoapObject) bodyOut;
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<soap:Envelope xmlns:xsi=\"").append(XSI).append("\" xmlns:xsd=\"").append(XSD)
                .append("\" xmlns:soap=\"").append(envelopeNamespace()).append("\">");
        sb.append("<soap:Body>");
        String ns = op.getNamespace() == null ? "" : op.getNamespace();
        String childNs;
        String tag;
        if (dotNet) {
            tag = op.getName();
            sb.append('<').append(tag).append(" xmlns=\"").append(escape(ns)).append("\">");
            childNs = ns;
        } else {
            tag = "n0:" + op.getName();
            sb.append('<').append(tag).append(" xmlns:n0=\"").append(escape(ns)).append("\">");
            childNs = "";
        }
        writeChildren(sb, op, childNs);
        sb.append("</").append(tag).append('>');
        sb.append("</soap:Body></soap:Envelope>");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private void writeChildren(StringBuilder sb, KvmSerializable obj, String defaultNs) {
        Hashtable table = new Hashtable();
        for (int i = 0; i < obj.getPropertyCount(); i++) {
            PropertyInfo info = new PropertyInfo();
            obj.getPropertyInfo(i, table, info);
            writeElement(sb, info.name, info.namespace, obj.getProperty(i), defaultNs);
        }
    }

    private void writeElement(StringBuilder sb, String name, String ns, Object value, String defaultNs) {
        sb.append('<').append(name);
        if (ns != null && !ns.equals(defaultNs)) {
            sb.append(" xmlns=\"").append(escape(ns)).append('"');
            defaultNs = ns;
        }
        if (value == null) {
            sb.append(" xsi:nil=\"true\" />");
            return;
        }
        sb.append('>');
        if (value instanceof KvmSerializable) {
            writeChildren(sb, (KvmSerializable) value, defaultNs);
        } else {
            sb.append(escape(value.toString()));
        }
        sb.append("</").append(name).append('>');
    }

    static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\r': sb.append("&#13;"); break;
                default:
                    // Control characters other than tab and newline are not allowed in XML 1.0.
                    if (c >= 0x20 || c == '\t' || c == '\n') {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    // ---- reading ----

    /**
     * Reads a reply envelope. A SOAP fault is thrown as an IOException carrying the fault text;
     * XML that is not a SOAP envelope throws XmlPullParserException.
     */
    public void readResponse(byte[] xml) throws IOException, XmlPullParserException {
        response = null;
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception notSupported) {
                // Not every parser knows this feature.
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            root = builder.parse(new ByteArrayInputStream(xml)).getDocumentElement();
        } catch (Exception e) {
            throw new XmlPullParserException("Reply is not XML: " + e.getMessage());
        }
        Element body = "Envelope".equals(localName(root)) ? firstChild(root, "Body") : null;
        if (body == null) {
            throw new XmlPullParserException("Reply has no SOAP Envelope/Body");
        }
        Element first = firstChild(body, null);
        if (first == null) {
            return;
        }
        if ("Fault".equals(localName(first))) {
            // Here the fault surfaces from readResponse as a plain IOException holding only the
            // fault text; ksoap2 instead keeps the fault as a SoapFault (itself an IOException) in
            // the envelope's body and throws it from getResponse.
            throw new IOException(faultText(first));
        }
        Element result = firstChild(first, null);
        response = result == null ? null : convert(result);
    }

    private static String faultText(Element fault) {
        Element text = firstChild(fault, "faultstring");            // SOAP 1.1
        if (text == null) {
            Element reason = firstChild(fault, "Reason");           // SOAP 1.2
            text = reason == null ? null : firstChild(reason, "Text");
        }
        String s = text == null ? fault.getTextContent() : text.getTextContent();
        return s == null ? "SOAP fault" : s.trim();
    }

    private static Object convert(Element e) {
        String nil = e.getAttributeNS(XSI, "nil");
        if ("true".equals(nil) || "1".equals(nil)) {
            return null;
        }
        String ns = e.getNamespaceURI();
        boolean hasChildElement = false;
        StringBuilder text = new StringBuilder();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                hasChildElement = true;
            } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(n.getNodeValue());
            }
        }
        if (!hasChildElement && text.length() > 0) {
            return new SoapPrimitive(ns, localName(e), text.toString());
        }
        SoapObject obj = new SoapObject(ns, localName(e));
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                PropertyInfo info = new PropertyInfo();
                info.name = localName(n);
                info.namespace = n.getNamespaceURI();
                info.value = convert((Element) n);
                info.type = info.value == null ? PropertyInfo.OBJECT_CLASS : info.value.getClass();
                obj.addProperty(info);
            }
        }
        return obj;
    }

    /** The first child element, or the first with this local name when name is not null. */
    private static Element firstChild(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(localName(n)))) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String localName(Node n) {
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }
}
