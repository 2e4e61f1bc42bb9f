/*
 * Controls background work through a stopped flag. start clears the flag and runs the work, and
 * runWork does nothing while the flag is set. stop sets the flag before stopping the service and
 * the scan recording.
 */
package com.drasafen.redpocketwifi;

/**
 * Runs and stops the app's background work: the service's work (sync and due actions) and the
 * scan recording.
 */
public class ServiceManager
{
	private AppContext2 app = null;
	private Boolean stopped = false;

	public ServiceManager(AppContext2 app)
	{
		this.app = app;
	}

	public Boolean isStopped()
	{
		return stopped;
	}

	public void start()
	{
		stopped = false;
		runWork();
	}

	public void runWork()
	{
		// Checked first so that calls arriving after stop neither sync nor process actions.
		if (stopped)
			return;
		app.getSyncManager().requestSync(false);
		app.getActionHandler().processPending();
	}

	public void stop()
	{
		stopped = true;
		Logger.log("Stopping background work");
		BxService.stopService(AppContext2.getContext());
		app.getScanState().stopScanRecording();
	}
}
