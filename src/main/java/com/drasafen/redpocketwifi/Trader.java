/*
 * Plain record for one row of the traders table: TraderTable creates it through newTrader(), fills
 * every field from a cursor, and reads the fields back when inserting rows. Every field starts
 * non-null, so a fresh Trader has a tag of length 0, and addTraders skips it.
 */
package com.drasafen.redpocketwifi;

public class Trader 
{
	final TraderTable table;
	
	public Long id;
	public String name;
	public String tag;
	public String iconUrl;
	public Integer iconrgb;
	public String termsUrl;
	public String notification;
	public String captive;
	public Integer complex;
	public String bssid;
	public String ssid;
	public String presharedkey;
	public String security;
	public Double latitude;
	public Double longitude;
	public Long range;
	
	public RssiStats rssi;
	public DisStats disStats;
    public BlaStats blaStats;
    
	public Long objectId;
	
	public Long time;
	public Long updated;
	
	public Trader(TraderTable table)
	{
		this.table = table;

		id = 0L;
		name = "";
		tag = "";
		iconUrl = "";
		iconrgb = -1;
		termsUrl = "";
		notification = "";
		captive = "";
		complex = 1;
		bssid = "";
		ssid = "";
		presharedkey = "";
		security = "";
		latitude = 0.0;
		longitude = 0.0;
		range = 0L;
		
		// Each Trader owns its own stats objects, all bound to the same table.
		rssi = new RssiStats(table);
		disStats = new DisStats(table);
		blaStats = new BlaStats(table);
		
		objectId = 0L;
		time = 0L;
		updated = 0L;
	}
}
