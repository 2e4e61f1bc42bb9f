/*
 * Runs a timed scan-recording session on its own thread. It replaces parameters 53 and 54 with a
 * dwell of at least 120000 and turns off the owner's recording conditions. Until the duration has
 * passed, it requests location updates, calls keepAwake, starts a Wi-Fi scan when the scanner is
 * idle, and triggers a full recording pass whenever the position has moved. When the loop ends
 * through time, interrupt or error, it restores both parameters and the conditions and clears the
 * owner's recording state.
 */
package com.drasafen.redpocketwifi;

class ScanRecordingThread extends Thread {

    final ScanRecorder owner;

    ScanRecordingThread(ScanRecorder owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Logger.startThread("RecordScans");

        Logger.log("Start recording scans thread");
        try  {
            //override the parameters and save
            Long scanDwell = ScanRecorder.app.getParameters().getLong(53);
            Long scanSkip = ScanRecorder.app.getParameters().getLong(54);

            // Example: a frequency of 300000 raises both parameters to 300000, while any frequency
            // up to 120000 leaves them at 120000.
            Long overrideDwell = 120 * 1000L;
            if (this.owner.scanFrequency > overrideDwell)
                overrideDwell = this.owner.scanFrequency;

            ScanRecorder.app.getParameters().setLong(53, overrideDwell);
            ScanRecorder.app.getParameters().setLong(54, overrideDwell);


            //record without the recording conditions while the thread runs
            this.owner.recordOnlyChanges = false;

            //poll for location changes during the duration
            try  {
                Double lastTestLatitude = 0D;
                Double lastTestLongitude = 0D;
                // Example: a frequency of 60000 gives a 30000 test sleep plus a 30000 top-up
                // sleep, so there is one pass per minute. A frequency of 2000 keeps the 3000
                // interval with no top-up.
                Long testInterval = 3000L;
                if (this.owner.scanFrequency > testInterval)
                    testInterval = Math.min(this.owner.scanFrequency, 30000L);
                // With start S and a duration of 600000, passes run while now is below S + 600000.
                // The check runs only between passes, so the last pass can run past the end.
                while (this.owner.scanStartTicks > ServerClock.now() - this.owner.scanDuration)  {
                    if (ScanRecorder.app.getApproval().isInGracePeriod())  {
                        Logger.log("Wait for approval grace period to finish");
                        // The clock keeps running during this wait, so grace periods use up part
                        // of the duration.
                        sleep(30000L);
                    } else {
                        ScanRecorder.app.getLocator().requestUpdates(false, true);
                        ScanRecorder.app.getApproval().keepAwake();

                        //start a scan if the scanner is idle
                        if (ScanRecorder.app.getWifiScanner().isScanning() == false && ScanRecorder.app.getWifiScanner().isWaiting() == false && ScanRecorder.app.getWifiScanner().isPaused() == false)
                            ScanRecorder.app.getWifiScanner().startScan();

                        // test for movement to capture scans or cells
                        sleep(testInterval);
                        // The first check measures from 0,0. The test point moves only when the
                        // distance exceeds 10, so small drifts add up until together they cross
                        // that threshold.
                        if (ScanRecorder.app.getLocator().distanceFrom(lastTestLatitude, lastTestLongitude) > 10)  {
                            //record a scan and cell when the location changes
                            lastTestLatitude = ScanRecorder.app.getLocator().getLatitude();
                            lastTestLongitude = ScanRecorder.app.getLocator().getLongitude();
                            // recordOnlyChanges is false here, so everything is recorded without the
                            // conditions.
                            this.owner.startRecordAll(this.owner.recordOnlyChanges);
                        }
                        if (this.owner.scanFrequency > testInterval)
                            sleep(this.owner.scanFrequency - testInterval);
                    }
                }
            }
            catch (InterruptedException ex) {
                //an interrupt ends the recording
            }
            catch (Throwable ex) {
                Logger.error(ex);
            }

            //restore the original values
            ScanRecorder.app.getParameters().setLong(53, scanDwell);
            ScanRecorder.app.getParameters().setLong(54, scanSkip);

            //apply the recording conditions again
            this.owner.recordOnlyChanges = true;

            // Clearing the thread field lets resumeScanRecording or startScanRecording start a new
            // thread after the session ends.
            this.owner.scanThread = null;
            this.owner.recordingScans = false;
            ScanRecorder.app.getSettings().setBoolean("RecordingScans", this.owner.recordingScans);
            ScanRecorder.app.getSettings().save();
        }
        catch (Throwable ex) {
            Logger.error(ex);
        }
        Logger.log("End recording scans thread");
        Logger.endThread();
    }

}
