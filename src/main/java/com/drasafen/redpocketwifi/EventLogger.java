package com.drasafen.redpocketwifi;

/**
 * Counts the app's events in settings ("Event" and the event's name), and the bytes and time of
 * transfers, for the usage reports sent to the server.
 */
public class EventLogger {

    private static void count(String event) {
        SettingsStore settings = AppContext2.getInstance().getSettings();
        settings.setLong("Event" + event, settings.getLong("Event" + event, 0L) + 1);
        settings.save();
        Logger.debug("EVENT " + event);
    }

    public static void logTransfer(Integer bytes, Long millis) {
        SettingsStore settings = AppContext2.getInstance().getSettings();
        settings.setLong("TransferBytes", settings.getLong("TransferBytes", 0L) + bytes);
        settings.setLong("TransferMillis", settings.getLong("TransferMillis", 0L) + millis);
        count("Transfer");
    }

    public static void recordGcmEvent() {
        count("Gcm");
    }

    public static void recordDeviceIdChange() {
        count("DeviceIdChange");
    }

    public static void recordContacted() {
        count("Contacted");
    }

    public static void logWalledGarden(Boolean walledGarden) {
        count(walledGarden ? "WalledGarden" : "InternetReachable");
    }
}
