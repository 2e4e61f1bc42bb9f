/*
 * Performs one recording pass off the main thread. It records the cell and then the Wi-Fi scan
 * with the same onlyChanges flag, asks the sync manager for a sync, and refreshes the scan cache
 * from the current results when the scanner is enabled.
 */
package com.drasafen.redpocketwifi;

import android.os.AsyncTask;

class RecordAllTask extends AsyncTask<Void, Void, Void> {


    final ScanRecorder owner;
    final Boolean onlyChanges;


    RecordAllTask(ScanRecorder owner, Boolean onlyChanges) {
        this.owner = owner;
        this.onlyChanges = onlyChanges;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        TaskLogger.start(this, "RecordAll");
        try  {
            this.owner.recordCell(onlyChanges);
            this.owner.recordScan(onlyChanges);
            ScanRecorder.app.getSyncManager().requestSync(false);

            if (ScanRecorder.app.getWifiScanner().isEnabled())  {
                ScanRecorder.app.getScanCache().update(ScanRecorder.app.getWifiScanner().getResults(false), false);
            }
        }
        catch (Throwable ex) {
            // An error at any step skips the remaining steps but is only logged, and
            // TaskLogger.end still runs afterwards.
            Logger.error(ex);
        }
        TaskLogger.end(this);
        return null;
    }


}
