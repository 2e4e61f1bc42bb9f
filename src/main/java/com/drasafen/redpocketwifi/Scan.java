/*
 * One row of the availables table as ScanDao reads and writes it; latitude and longitude are in
 * degrees here but stored in millionths.
 */
package com.drasafen.redpocketwifi;

// scan object
public class Scan
{
	final ScanDao owner;
	
	public Long id = 0l;
	public String bssid = "";
	public String ssid = "";
	public Double latitude = 0.0;
	public Double longitude = 0.0;
	public Long accuracy = 0l;
	public Long altitude = 0l;
    public Long vertAccuracy = 0l;
    public Float pressure = 0.0f;
    public String security = "";
	public Integer rssi = 0;
	public Integer channel = 0;
	public String cellId = "";
	public Long time = 0l;
	
	public Scan(ScanDao scans)
	{
		owner = scans;
	}
}
