/*
 * Unchecked exception about the app token that keeps, in owner, the ApiClient it was raised for.
 */
package com.drasafen.redpocketwifi;

/**
 * The app token is missing, malformed or was rejected by the server; no message can be sent.
 */
public class AppTokenException extends RuntimeException {
    final ApiClient owner;

    public AppTokenException(ApiClient owner, String message) {
        super(message);
        this.owner = owner;
    }
}
