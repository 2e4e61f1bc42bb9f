package com.drasafen.redpocketwifi;

import android.util.Log;

/**
 * Writes the app's log lines to android.util.Log under one tag. A thread started with startThread
 * prefixes its lines with its name until endThread. Errors passed with report true are also handed
 * to the app's error reporter, which stores them for the server.
 */
public class Logger {
    private static final String TAG = "RedPocketWifi";
    private static final ThreadLocal<String> threadName = new ThreadLocal<>();

    private static String prefix() {
        String name = threadName.get();
        return name == null ? "" : "[" + name + "] ";
    }

    public static void log(String text) {
        Log.i(TAG, prefix() + text);
    }

    public static void debug(String text) {
        Log.d(TAG, prefix() + text);
    }

    public static void error(Throwable error) {
        error("", error, true);
    }

    public static void error(Throwable error, Boolean report) {
        error("", error, report);
    }

    public static void error(String text, Throwable error) {
        error(text, error, true);
    }

    public static void error(String text, Throwable error, Boolean report) {
        Log.e(TAG, prefix() + text, error);
        if (report)
            report(text + (text.length() > 0 ? " " : "") + Log.getStackTraceString(error), false, 1, "Error");
    }

    /**
     * Logs the description as a warning and queues it with the error reporter; with send true the
     * reporter stores and sends what it holds at once.
     */
    public static void report(String description, Boolean send, Integer level, String category) {
        Log.w(TAG, prefix() + category + " (" + level + "): " + description);
        AppContext2 app = AppContext2.getInstance();
        if (app != null && app.getErrorReporter() != null) {
            app.getErrorReporter().add(category, level, description);
            if (send) {
                app.getErrorReporter().report();
                app.getErrorReporter().send();
            }
        }
    }

    /**
     * Puts the text on one log line: line breaks become spaces.
     */
    public static String sanitize(String text) {
        return text == null ? "null" : text.replace("\r\n", " ").replace('\r', ' ').replace('\n', ' ');
    }

    /**
     * Keeps the first and last two characters and stars the rest, e.g. "00:11:22" gives
     * "00****22".
     */
    public static String mask(String text) {
        if (text == null || text.length() <= 4)
            return "****";
        StringBuilder masked = new StringBuilder(text.substring(0, 2));
        for (int i = 2; i < text.length() - 2; i++)
            masked.append('*');
        return masked.append(text.substring(text.length() - 2)).toString();
    }

    public static void startThread(String name) {
        threadName.set(name);
        log("Start thread " + name);
    }

    public static void endThread() {
        log("End thread");
        threadName.remove();
    }
}
