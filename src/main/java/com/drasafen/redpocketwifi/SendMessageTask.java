/*
 * Sends one message off the main thread by passing the first MessageParams' target and payload to
 * ApiClient.sendTagged, with false as the first argument. Any Throwable is logged.
 */
package com.drasafen.redpocketwifi;

import android.os.AsyncTask;

class SendMessageTask extends AsyncTask<MessageParams, Void, Void> {


    final ApiClient owner;


    SendMessageTask(ApiClient owner) {
        this.owner = owner;
    }

    @Override
    protected Void doInBackground(MessageParams... params) {
        try {
            TaskLogger.start(this, "SendMessage");

            this.owner.sendTagged(false, params[0].target, params[0].payload);

            TaskLogger.end(this);
        }
        catch (Throwable ex) {
            Logger.error(ex);
        }
        return null;
    }


}
