/*
 * Holds one trader's rssi value, zero until TraderTable reads it.
 */
package com.drasafen.redpocketwifi;

public class RssiStats
{
	final TraderTable table;
	
	public Integer rssi;
	
	public RssiStats(TraderTable table)
	{
		this.table = table;

		rssi = 0;
	}
}
