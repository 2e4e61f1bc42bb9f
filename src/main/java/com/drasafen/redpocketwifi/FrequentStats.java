/*
 * A frequent's stats: a total count and a raw list of FrequentDay entries, kept as JSON text.
 */
package com.drasafen.redpocketwifi;

import java.util.ArrayList;

public class FrequentStats
{
	final FrequentsTable table;
	public Long count;
	public ArrayList days;
	public FrequentStats(FrequentsTable table)
	{
		this.table = table;

		count = 0L;
		days = new ArrayList();
	}
}
