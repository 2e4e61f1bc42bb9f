/*
 * Counters for a trader row's bla* columns, tied through table to the TraderTable that made them.
 * The constructor sets every counter to 0, so a new object can be written out or added to without
 * null checks.
 */
package com.drasafen.redpocketwifi;

/**
 * Each field maps to the matching bla* column of a trader row; all default to 0.
 */
public class BlaStats
{
	final TraderTable table;

	public Long blastrikefailed;
	public Long blastrikenotapproved;
	public Long blastrikeshort;
	public Long blanointernet;
	public Long blaslowinternet;
	public Long blapoorconnection;
	public Long blainterventionlong;
	public Long blainterventionshort;
	public Long blacaptivebssid;
	public Long blacaptivessid;
	public Long blainvalidssl;

	public BlaStats(TraderTable table)
	{
		this.table = table;

		blastrikefailed = 0L;
		blastrikenotapproved = 0L;
		blastrikeshort = 0L;
		blanointernet = 0L;
		blaslowinternet = 0L;
		blapoorconnection = 0L;
		blainterventionlong = 0L;
		blainterventionshort = 0L;
		blacaptivebssid = 0L;
		blacaptivessid = 0L;
		blainvalidssl = 0L;
	}
}
