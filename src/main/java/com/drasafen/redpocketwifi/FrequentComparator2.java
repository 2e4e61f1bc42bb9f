/*
 * Orders frequents for FrequentsTable.getFrequents so that a higher stats count comes first, and a
 * stronger (greater) rssi breaks ties.
 */
package com.drasafen.redpocketwifi;

import java.util.Comparator;

class FrequentComparator2
	implements Comparator
{
	final FrequentsTable table;
	FrequentComparator2(FrequentsTable table)
	{
		this.table = table;
	}
	@Override
	public int compare(Object o1, Object o2)
	{
		return compareFrequents((Frequent)o1, (Frequent)o2);
	}
	public int compareFrequents(Frequent f1, Frequent f2)
	{
		// Stays 0 when both count and rssi match; Collections.sort is stable, so such entries keep
		// their load order.
		int ret = 0;
		// Example: counts 5 and 3 give -1, so f1 sorts first; equal counts with rssi -40 and -70
		// also give -1.
		if (f1.counts.count > f2.counts.count)
		{
			// Frequency
			ret = -1;
		}
		else if (f1.counts.count < f2.counts.count)
		{
			ret = 1;
		}
		else if (f1.rssi > f2.rssi)
		{
			// Signal
			ret = -1;
		}
		else if (f1.rssi < f2.rssi)
		{
			ret = 1;
		}
		return ret;
	}
}
