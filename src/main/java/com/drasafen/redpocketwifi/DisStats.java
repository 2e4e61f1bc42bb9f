/*
 * Holds one trader's measured connection figures, each starting at zero except disnointernet,
 * which starts null and is stored by TraderTable as 2.
 */
package com.drasafen.redpocketwifi;

public class DisStats
{
	final TraderTable table;
	
	public Integer disrssi;
	public Integer disencoding;
	public Integer dislatency;
	public Integer disloss;
	public Long disthroughput;
	public Long disuploadthroughput;
	public Boolean disnointernet;
	
	public DisStats(TraderTable table)
	{
		this.table = table;

		disrssi = 0;
		disencoding = 0;
		dislatency = 0;
		disloss = 0;
		disthroughput = 0L;
		disuploadthroughput = 0L;
		disnointernet = null; //null when unknown
		
	}
}
