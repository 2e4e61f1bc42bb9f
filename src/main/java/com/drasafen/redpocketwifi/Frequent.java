/*
 * In-memory form of one stored frequent network row, read by FrequentsTable.getFrequents and
 * written by addFrequents; every field starts at zero or empty, and counts starts as fresh stats
 * tied to the same table.
 */
package com.drasafen.redpocketwifi;

public class Frequent
{
	final FrequentsTable table;
	public Long id;
	public String bssid;
	public String ssid;
	public Double latitude;
	public Double longitude;
	public Long accuracy;
	public String security;
	public Integer rssi;
	public Integer channel;
	/**
	 * addFrequents sets this to -1 once a stored row with the same bssid has been updated, so its
	 * insert loop skips the entry.
	 */
	public Integer state;
	public FrequentStats counts;
	public Long time;

	public Frequent(FrequentsTable table)
	{
		this.table = table;

		id = 0L;
		bssid = "";
		ssid = "";
		latitude = 0.0;
		longitude = 0.0;
		accuracy = 0L;
		security = "";
		rssi = 0;
		channel = 0;
		state = 0;
		counts = new FrequentStats(this.table);
		time = 0L;
	}
}
