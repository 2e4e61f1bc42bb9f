package com.drasafen.redpocketwifi;

import java.util.ArrayList;

/**
 * Collects reported errors; report() stores them as diagnostics and send() hands the stored
 * diagnostics to the server in the background. At most the last 10 errors wait in memory.
 */
public class ErrorReporter {
    private final AppContext2 app;
    private final ArrayList<String[]> pending = new ArrayList<>();

    public ErrorReporter(AppContext2 app) {
        this.app = app;
    }

    public synchronized void add(String category, Integer level, String text) {
        pending.add(new String[] { category, level.toString(), text });
        if (pending.size() > 10)
            pending.remove(0);
    }

    public void report() {
        ArrayList<String[]> errors;
        synchronized (this) {
            errors = new ArrayList<>(pending);
            pending.clear();
        }
        for (String[] error : errors)
            app.getDiagnosticStore().addDiagnostic(error[0], Integer.valueOf(error[1]), error[2]);
    }

    public void send() {
        new Thread(() -> app.getServerConnection().cleanupDiagnostics(), "SendDiagnostics").start();
    }
}
