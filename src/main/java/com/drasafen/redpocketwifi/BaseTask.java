/*
 * Base for one-shot background jobs. start runs execute on AsyncTask's thread pool, so several
 * tasks may run at once, and then passes the result to accept on the main thread.
 */
package com.drasafen.redpocketwifi;

import android.os.AsyncTask;

/**
 * A piece of work run on a background thread by start(); its result is handed to accept on the
 * main thread.
 */
public abstract class BaseTask
{
	protected AppContext2 app = null;

	public BaseTask(AppContext2 app)
	{
		this.app = app;
	}

	public abstract Boolean execute();

	public abstract Boolean accept(Boolean result);

	public void start()
	{
		new AsyncTask<Void, Void, Boolean>()
		{
			@Override
			protected Boolean doInBackground(Void... voids)
			{
				try
				{
					return BaseTask.this.execute();
				}
				catch (Exception ex)
				{
					Logger.error(ex);
				}
				// An exception from execute is logged, and accept receives false, the same as a
				// failed run.
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result)
			{
				BaseTask.this.accept(result);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
