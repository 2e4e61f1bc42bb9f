/*
 * Enforces a hard limit on an HTTP connection from an AsyncTask thread by sleeping for the
 * holder's timeoutMs and then disconnecting its connection.
 */
package com.drasafen.redpocketwifi;

import android.os.AsyncTask;

class HttpTimeoutTask extends AsyncTask<ConnectionHolder, Void, Void> {


    final ApiClient owner;


    HttpTimeoutTask(ApiClient owner) {
        this.owner = owner;
    }

    @Override
    protected Void doInBackground(ConnectionHolder... holders) {
        TaskLogger.start(this, "HttpTimeout");
        try  {
            ConnectionHolder holder = holders[0];
            // Only the first holder is used. If the sleep is interrupted, the connection is null
            // or anything else throws, the error is ignored and no disconnect happens.
            Thread.sleep(holder.timeoutMs);
            holder.connection.disconnect();
        }
        catch (Throwable t) {
            //ignore any error
        }
        TaskLogger.end(this);
        return null;
    }

}
