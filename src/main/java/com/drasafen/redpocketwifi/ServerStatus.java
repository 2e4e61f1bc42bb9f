package com.drasafen.redpocketwifi;

/**
 * Whether the internet, and the server, were last found reachable.
 */
public class ServerStatus {
    private Boolean internetReachable = false;
    private Long lastReachableTime = 0L;

    /**
     * A server answered: the internet is reachable now.
     */
    public void markReachable() {
        internetReachable = true;
        lastReachableTime = ServerClock.now();
    }

    public void setInternetReachable(Boolean reachable) {
        internetReachable = reachable;
        if (reachable)
            lastReachableTime = ServerClock.now();
    }

    public Boolean isInternetReachable() {
        return internetReachable;
    }
}
