package com.drasafen.redpocketwifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * The phone's identifiers from TelephonyManager and the kind of its active network. An identifier
 * that is unknown, not permitted or has no service is "".
 */
public class DeviceInfo {
    private final AppContext2 app;

    public DeviceInfo(AppContext2 app) {
        this.app = app;
    }

    private TelephonyManager telephony() {
        return (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private String read(Callable<String> reader) {
        try {
            String value = reader.call();
            return value == null ? "" : value;
        } catch (Exception ex) {
            Logger.error(ex, false);
            return "";
        }
    }

    public String getPhoneNumber() {
        return read(() -> telephony().getLine1Number());
    }

    public String getNetworkOperator() {
        return read(() -> telephony().getNetworkOperator());
    }

    public String getSimSerialNumber() {
        return read(() -> telephony().getSimSerialNumber());
    }

    public String getSubscriberId() {
        return read(() -> telephony().getSubscriberId());
    }

    public String getDeviceId() {
        return read(() -> Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    /**
     * The network's country code, else the SIM's, in lower case.
     */
    public String getCountry() {
        String country = read(() -> telephony().getNetworkCountryIso());
        if (country.length() == 0)
            country = read(() -> telephony().getSimCountryIso());
        return country.toLowerCase(Locale.US);
    }

    /**
     * 0 with no active network, 1 Wi-Fi, 2 mobile, 3 other.
     */
    public Integer getNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
        if (capabilities == null)
            return 0;
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
            return 1;
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
            return 2;
        return 3;
    }
}
