/*
 * Asks the package manager for BxReceiver's enabled setting. Any failure is logged and reported as
 * disabled.
 */
package com.drasafen.redpocketwifi;

import android.content.ComponentName;
import android.content.pm.PackageManager;

/**
 * Tells whether the BxReceiver component is switched on (its manifest default counts as on).
 */
public class ReceiverState
{
	private AppContext2 app = null;

	public ReceiverState(AppContext2 app)
	{
		this.app = app;
	}

	public Boolean isEnabled()
	{
		try
		{
			Integer state = app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, BxReceiver.class));
			// Both ENABLED and DEFAULT count as on. DISABLED and every other state give false.
			return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED || state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
		}
		catch (Exception ex)
		{
			Logger.error(ex);
		}
		return false;
	}
}
