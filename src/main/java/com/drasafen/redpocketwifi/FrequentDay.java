/*
 * One per-day entry of a frequent's stats, read from and written to the days array of the counts
 * JSON.
 */
package com.drasafen.redpocketwifi;

public class FrequentDay
{
	final FrequentsTable table;
	public Integer dayStart;
	public Integer dayEnd;
	public Long count;
	public Long bytesDown;
	public Long bytesUp;
	public Long bytesIn;
	public Long bytesOut;
	public FrequentDay(FrequentsTable table)
	{
		this.table = table;

		dayStart = 0;
		dayEnd = 0;
		count = 0L;
		bytesDown = 0L;
		bytesUp = 0L;
		bytesIn = 0L;
		bytesOut = 0L;
	}
}
