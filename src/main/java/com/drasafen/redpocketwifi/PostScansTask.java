/*
 * Runs the owning client's flushPendingRequests on an AsyncTask background thread and times it
 * with TaskLogger. Any Throwable is logged, and the task still returns null.
 */
package com.drasafen.redpocketwifi;

import android.os.AsyncTask;

class PostScansTask extends AsyncTask<Void, Void, Void> {


    final ApiClient owner;


    PostScansTask(ApiClient owner) {
        this.owner = owner;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            TaskLogger.start(this, "PostScans");

            this.owner.flushPendingRequests();

            TaskLogger.end(this);
        }
        catch (Throwable ex) {
            Logger.error(ex);
        }
        return null;
    }


}
