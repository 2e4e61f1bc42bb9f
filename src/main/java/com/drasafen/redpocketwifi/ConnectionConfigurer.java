package com.drasafen.redpocketwifi;

import java.net.HttpURLConnection;

/**
 * Sets up a keep-alive connection: the connection is asked to stay open for as long as its read
 * timeout, so the next request to the host reuses it.
 */
public class ConnectionConfigurer {

    public void configure(HttpURLConnection connection) {
        System.setProperty("http.keepAlive", "true");
        connection.setRequestProperty("Keep-Alive", "timeout=" + Math.max(1, connection.getReadTimeout() / 1000));
    }
}
