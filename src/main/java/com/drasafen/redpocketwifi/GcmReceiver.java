package com.drasafen.redpocketwifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives push messages (com.google.android.c2dm.intent.RECEIVE) and hands them to the GcmManager.
 */
public class GcmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		AppContext2.getInstance().getGcmManager().handleIntent(intent);
	}
}
