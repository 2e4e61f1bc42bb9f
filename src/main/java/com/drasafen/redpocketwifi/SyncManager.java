/*
 * Single entry point for syncing. An immediate request first sends a heartbeat, and every request
 * then starts the background flush.
 */
package com.drasafen.redpocketwifi;

/**
 * Brings the app in step with the server: an immediate request contacts the server at once in
 * the background; every request starts the upload of pending scans and cells.
 */
public class SyncManager
{
	private AppContext2 app = null;

	public SyncManager(AppContext2 app)
	{
		this.app = app;
	}

	public void requestSync(Boolean immediate)
	{
		try
		{
			if (immediate)
				app.getServerConnection().sendHeartbeat(true);
			app.getServerConnection().startBackgroundFlush();
		}
		catch (Exception ex)
		{
			// Errors from either call are only logged, so callers never see a failure. If the
			// heartbeat throws, the flush for that request is skipped.
			Logger.error(ex);
		}
	}
}
