// Stand-in for ksoap2-android, written for this project: only the members the app calls.
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

/** Posts an envelope to a URL over HttpURLConnection and hands the reply to the envelope. */
public class HttpTransportSE {

    private static final int TIMEOUT_MS = 20000;

    private final String url;
    private HttpURLConnection connection;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    /**
     * Sends the request and parses the reply into the envelope. SOAP faults (usually sent with
     * HTTP 500) and other HTTP errors throw IOException.
     */
    public void call(String soapAction, SoapSerializationEnvelope envelope)
            throws IOException, XmlPullParserException {
        byte[] request = envelope.writeRequest();
        String action = soapAction == null ? "" : soapAction;

        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        connection = c;
        c.setConnectTimeout(TIMEOUT_MS);
        c.setReadTimeout(TIMEOUT_MS);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setDoInput(true);
        c.setUseCaches(false);
        if (envelope.version == SoapEnvelope.VER12) {
            c.setRequestProperty("Content-Type",
                    "application/soap+xml; charset=utf-8; action=\"" + action + "\"");
        } else {
            c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            c.setRequestProperty("SOAPAction", "\"" + action + "\"");
        }
        c.setRequestProperty("Accept", "text/xml, application/soap+xml");
        c.setFixedLengthStreamingMode(request.length);
        try (OutputStream out = c.getOutputStream()) {
            out.write(request);
        }

        int status = c.getResponseCode();
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        byte[] reply = in == null ? new byte[0] : readAll(in);

        if (status / 100 == 2) {
            envelope.readResponse(reply);
            return;
        }
        // Errors: a SOAP fault in the reply is thrown with its text, anything else by status.
        try {
            envelope.readResponse(reply);
        } catch (XmlPullParserException notSoap) {
            // fall through
        }
        throw new IOException("HTTP " + status + " from " + url);
    }

    /** Nothing is kept between calls; here for the caller. */
    public void reset() {
    }

    /** The connection of the last call (disconnect() on it closes it). */
    public ServiceConnection getServiceConnection() throws IOException {
        return new ServiceConnection(connection);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = input.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return buffer.toByteArray();
        }
    }
}
