package com.drasafen.redpocketwifi;

/**
 * The shared resources that DbLock guards, one lock each.
 */
public enum LockType {
    DATABASE,
    SERVER_HTTP,
    SERVER_HEADERS,
    SERVER_DIAGNOSTICS
}
