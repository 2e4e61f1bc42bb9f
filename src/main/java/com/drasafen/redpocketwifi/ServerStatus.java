/*
 * Holds one reachability flag, which stays false until a server answer or an explicit set changes
 * it. markReachable and setInternetReachable both write the same field.
 */
package com.drasafen.redpocketwifi;

/**
 * Whether the internet, and the server, were last found reachable.
 */
public class ServerStatus {
    private Boolean internetReachable = false;

    /**
     * A server answered: the internet is reachable now.
     */
    public void markReachable() {
        internetReachable = true;
    }

    public void setInternetReachable(Boolean reachable) {
        internetReachable = reachable;
    }

    public Boolean isInternetReachable() {
        return internetReachable;
    }
}
