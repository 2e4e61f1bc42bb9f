/*
 * The app's background service. onCreate records the running instance and starts the
 * ServiceManager. resumeWork asks the ServiceManager to run its work again, but only while an
 * instance is alive. The static start and stop helpers log failures instead of throwing.
 */
package com.drasafen.redpocketwifi;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's background service. On start, and on resumeWork while it runs, it does the service
 * work through the ServiceManager: a sync with the server and the due actions.
 */
public class BxService extends Service
{
	/**
	 * Set in onCreate and cleared in onDestroy, so it is non-null exactly while the service exists
	 * in this process.
	 */
	private static BxService running = null;

	public static Boolean isServiceRunning(Context context)
	{
		// The context is not used; the answer comes only from the static instance.
		return running != null;
	}

	public static void startService(Context context)
	{
		try
		{
			context.startService(new Intent(context, BxService.class));
		}
		catch (Exception ex)
		{
			Logger.error(ex);
		}
	}

	public static void stopService(Context context)
	{
		try
		{
			context.stopService(new Intent(context, BxService.class));
		}
		catch (Exception ex)
		{
			Logger.error(ex);
		}
	}

	public static void resumeWork()
	{
		// When the service is not running, this call does nothing.
		if (running != null)
			AppContext2.getInstance().getServiceManager().runWork();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		running = this;
		Logger.log("Service started");
		AppContext2.getInstance().getServiceManager().start();
	}

	@Override
	public void onDestroy()
	{
		running = null;
		Logger.log("Service stopped");
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Returning null means clients cannot bind to the service; it is only started.
		return null;
	}
}
