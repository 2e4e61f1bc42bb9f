/*
 * Tracks the connection's sign-in state. reconnect moves the state to ATTEMPTING_SIGN_IN and opens
 * a 30-second grace window. No timer closes that window; instead, getConnectedState switches to
 * CONNECTED the first time it is called after the window has passed, so isPending and state reads
 * drive the change. Times use elapsedRealtime, so wall-clock changes do not affect the window.
 */
package com.drasafen.redpocketwifi;

import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;

/**
 * The connection's sign-in state. A reconnect starts signing in again with a grace period
 * during which scan recording waits; the sign-in counts as done when the period ends.
 */
public class BxApproval
{
	public enum ConnectedState { DISCONNECTED, ATTEMPTING_SIGN_IN, SIGN_IN_REQUIRED, CONNECTED }

	private static final Long GRACE_PERIOD_MS = 30000L;
	private static final Long WAKE_MS = 60000L;

	private AppContext2 app = null;
	private ConnectedState connectedState = ConnectedState.DISCONNECTED;
	private Long graceEndTicks = 0L;
	private PowerManager.WakeLock wakeLock = null;

	public BxApproval(AppContext2 app)
	{
		this.app = app;
	}

	public ConnectedState getConnectedState()
	{
		// The state only changes when it is read; until someone calls this, the stored state stays
		// ATTEMPTING_SIGN_IN.
		if (connectedState == ConnectedState.ATTEMPTING_SIGN_IN && !isInGracePeriod())
			setConnectedState(ConnectedState.CONNECTED);
		return connectedState;
	}

	public void setConnectedState(ConnectedState state)
	{
		Logger.log("Connection state: " + state);
		connectedState = state;
	}

	// The sign-in started by a reconnect is still under way.
	public Boolean isPending()
	{
		return getConnectedState() == ConnectedState.ATTEMPTING_SIGN_IN;
	}

	public Boolean isInGracePeriod()
	{
		return SystemClock.elapsedRealtime() < graceEndTicks;
	}

	public void reconnect()
	{
		setConnectedState(ConnectedState.DISCONNECTED);
		// Passing through DISCONNECTED first logs both steps.
		setConnectedState(ConnectedState.ATTEMPTING_SIGN_IN);
		// Example: a reconnect at 100000 ms elapsed ends the grace period at 130000. At 130000 the
		// period is over, because the comparison is strict.
		graceEndTicks = SystemClock.elapsedRealtime() + GRACE_PERIOD_MS;
	}

	// Holds a partial wake lock for WAKE_MS; each call restarts that time.
	public void keepAwake()
	{
		try
		{
			if (wakeLock == null)
			{
				wakeLock = ((PowerManager)app.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "redpocketwifi:approval");
				// Without reference counting, repeated keepAwake calls do not stack holds, and the
				// timeout below ends the lock.
				wakeLock.setReferenceCounted(false);
			}
			wakeLock.acquire(WAKE_MS);
		}
		catch (Exception ex)
		{
			Logger.error(ex);
		}
	}
}
