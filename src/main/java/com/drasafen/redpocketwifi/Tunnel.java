/*
 * Keeps the app's own traffic off its VPN. isConnected reads the static state that TunnelService
 * keeps. When that tunnel is up, prepare binds the whole process to the first non-VPN network with
 * internet access, so sockets the process opens afterwards use that network.
 */
package com.drasafen.redpocketwifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * The app's VPN tunnel (TunnelService). While it is up, the app's own server messages are sent on
 * the underlying network, not through the tunnel.
 */
public class Tunnel {
    private final AppContext2 app;

    public Tunnel(AppContext2 app) {
        this.app = app;
    }

    public Boolean isConnected() {
        return TunnelService.isEstablished();
    }

    /**
     * Binds the process to a network that is not a VPN when the tunnel is up.
     */
    public void prepare() {
        // Nothing is bound when no tunnel is up, and any earlier binding is left as it is.
        if (!isConnected())
            return;
        try {
            ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            for (Network network : manager.getAllNetworks()) {
                NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
                if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    // Only the first match in getAllNetworks order is used.
                    manager.bindProcessToNetwork(network);
                    return;
                }
            }
        } catch (Exception ex) {
            // A failure, such as a null manager, is only logged, and the process then stays
            // unbound.
            Logger.error(ex);
        }
    }
}
