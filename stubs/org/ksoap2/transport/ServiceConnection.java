// Stand-in for ksoap2-android, written for this project: only the members the app calls.
package org.ksoap2.transport;

import java.io.IOException;
import java.net.HttpURLConnection;

/** The HTTP connection of the last call, so the caller can close it. */
public class ServiceConnection {

    private final HttpURLConnection connection;

    ServiceConnection(HttpURLConnection connection) {
        this.connection = connection;
    }

    public void disconnect() throws IOException {
        if (connection != null) {
            connection.disconnect();
        }
    }
}
