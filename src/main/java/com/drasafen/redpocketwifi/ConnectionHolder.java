/*
 * Pairs an open HTTP connection with a timeout in milliseconds, and HttpTimeoutTask reads both
 * before disconnecting it.
 */
package com.drasafen.redpocketwifi;

import java.net.HttpURLConnection;

class ConnectionHolder {


    final ApiClient owner;
    HttpURLConnection connection;
    Integer timeoutMs;

    ConnectionHolder(ApiClient owner) {
        this.owner = owner;
        this.connection = null;
        this.timeoutMs = 0;
    }


}
