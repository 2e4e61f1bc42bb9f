package com.drasafen.redpocketwifi;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

/**
 * The VPN service that VpnActivity starts once the user consents: it opens the tunnel interface
 * and keeps it until the service is destroyed.
 */
public class TunnelService extends VpnService {
    private static ParcelFileDescriptor tunnel = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Repeated start commands reuse the open tunnel. establish returns null when the VPN
            // is not permitted, which leaves the field null so a later start tries again.
            if (tunnel == null) {
                tunnel = new Builder().setSession("RedPocket Wi-Fi").addAddress("10.8.0.2", 32).addRoute("0.0.0.0", 0).establish();
                Logger.log("VPN tunnel " + (tunnel != null ? "established" : "not permitted"));
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            if (tunnel != null)
                tunnel.close();
        } catch (Exception ex) {
            Logger.error(ex, false);
        }
        // Cleared even when close threw, so isEstablished turns false in every case.
        tunnel = null;
        super.onDestroy();
    }

    public static Boolean isEstablished() {
        return tunnel != null;
    }
}
