/*
 * Broadcast receiver that starts BxService for every intent it receives and logs the intent's
 * action. disable switches this component off through the package manager without killing the app,
 * so it receives nothing until it is enabled again.
 */
package com.drasafen.redpocketwifi;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Starts the background service after boot or an app update. disable switches this
 * receiver off.
 */
public class BxReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Logger.log("Start service from " + intent.getAction());
		BxService.startService(context);
	}

	public static void disable()
	{
		setState(PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
	}

	private static void setState(Integer state)
	{
		try
		{
			Context context = AppContext2.getContext();
			// DONT_KILL_APP keeps the running process alive while the component's state changes.
			context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, BxReceiver.class), state, PackageManager.DONT_KILL_APP);
		}
		catch (Exception ex)
		{
			Logger.error(ex);
		}
	}
}
