/*
 * Checks whether the app's server can be reached, for use in error reports. The single static
 * method first asks the system ConnectivityManager for an active, connected network, then tries a
 * bare TCP connect to the host and port of the app's base URL. Each outcome is reported as a
 * ConnectivityStatus whose label is a fixed string.
 */
package com.i2e1.taltenia.share;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.taltenia.application.AppController;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

/**
 * Reachability check for error reports. It opens a network connection, so it must not run on the
 * main thread.
 */
public class ConnectivityChecker {

    /**
     * Connect timeout in milliseconds; a host that does not accept within it counts as
     * NOT_REACHABLE.
     */
    private static final int TIMEOUT_MS = 5000;

    /**
     * Each constant carries a fixed label returned by getLabel, e.g. NO_NETWORK gives "NoNetwork".
     */
    public enum ConnectivityStatus {
        UNKNOWN("Unknown"),
        NO_NETWORK("NoNetwork"),
        REACHABLE("Reachable"),
        NOT_REACHABLE("NotReachable");

        private final String label;

        ConnectivityStatus(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * NO_NETWORK without a connected network; otherwise REACHABLE when a TCP connection to the
     * app's server opens within 5 s, else NOT_REACHABLE.
     */
    public static ConnectivityStatus checkInternetStatus() {
        Context context = AppController.getInstance();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated the same as having no active network.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected()) {
            return ConnectivityStatus.NO_NETWORK;
        }
        try {
            URL url = new URL(UrlHelper.getAppBaseUrl());
            // getPort returns -1 when the URL names no port, so the scheme's default is used
            // instead: an https base URL without a port connects to 443.
            int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
            // Only the TCP handshake is tested and no bytes are sent; try-with-resources closes
            // the socket as soon as the connect returns.
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(url.getHost(), port), TIMEOUT_MS);
            }
            return ConnectivityStatus.REACHABLE;
        } catch (Exception e) {
            return ConnectivityStatus.NOT_REACHABLE;
        }
    }
}
