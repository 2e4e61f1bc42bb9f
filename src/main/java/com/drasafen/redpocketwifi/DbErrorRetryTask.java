/*
 * Runs on the main thread after DatabaseHelper queues errors: logs each one, reports and sends
 * them, empties the queue and releases all DbLock holds.
 */
package com.drasafen.redpocketwifi;

import java.util.ArrayList;

class DbErrorRetryTask implements Runnable {
    final DatabaseHelper owner;

    DbErrorRetryTask(DatabaseHelper _owner) {
        owner = _owner;
    }

    @Override
    public void run() {
        try {
            if (owner.pendingErrors.size() > 0) {
                for (Throwable _throwable : owner.pendingErrors)
                    Logger.error(_throwable);
                owner.app.getErrorReporter().report();
                owner.app.getErrorReporter().send();
            }
            // Replaced only when reporting succeeds; otherwise the errors stay queued for the next
            // run.
            owner.pendingErrors = new ArrayList<>();
            return;
        } catch (Throwable _throwable) {
            Logger.error(_throwable);
        } finally {
            DbLock.releaseAll();
        }
    }
}
