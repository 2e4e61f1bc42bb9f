/*
 * Times background tasks by keying the start time and name on the task object itself, so start and
 * end must receive the same object.
 */
package com.drasafen.redpocketwifi;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Logs when a background task starts and how long it ran.
 */
public class TaskLogger {
    /**
     * Weak keys let a task that never reaches end be garbage-collected together with its entries.
     */
    private static final Map<Object, Long> started = new WeakHashMap<>();
    private static final Map<Object, String> names = new WeakHashMap<>();

    public static synchronized void start(Object task, String name) {
        started.put(task, System.currentTimeMillis());
        names.put(task, name);
        Logger.debug("TASK Start " + name);
    }

    public static synchronized void end(Object task) {
        Long start = started.remove(task);
        String name = names.remove(task);
        // An end without a matching start logs nothing.
        if (start != null)
            Logger.debug("TASK End " + name + " after " + (System.currentTimeMillis() - start) + " ms");
    }
}
