// Stand-in for Firebase Performance Monitoring's URL connection instrumentation: connections and
// streams are returned as they are, unmeasured.
package com.google.firebase.perf.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** Wraps URL connections for network traces. */
public class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    /** The connection itself. */
    public static Object instrument(Object connection) {
        // Returned unwrapped; Performance Monitoring wraps HTTP connections to time them.
        return connection;
    }

    public static InputStream openStream(URL url) throws IOException {
        return url.openStream();
    }
}
