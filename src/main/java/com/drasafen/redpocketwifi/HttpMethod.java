package com.drasafen.redpocketwifi;

/**
 * The HTTP method of a request.
 */
public enum HttpMethod {
    GET,
    POST
}
