package com.drasafen.redpocketwifi;

/**
 * One pending cell record. Plain values here; the table holds the cell id encrypted and the
 * coordinates encoded in millionths of a degree.
 */
public class CellRecord
{
	final CellTable owner;

	public Long id = 0l;
	public String cellId = "";
	public String operator = "";
	public Integer networkType = 0;
	public String encoding = "";
	/**
	 * Degrees.
	 */
	public Double latitude = 0.0;
	public Double longitude = 0.0;
	public Long accuracy = 0l;
	public Integer rssi = 0;
	/**
	 * Null when the device had no cell of that kind.
	 */
	public CdmaCellInfo cdma = null;
	public GsmCellInfo gsm = null;
	public LteCellInfo lte = null;
	/**
	 * Seconds of server time when the record was queued.
	 */
	public Long time = 0l;

	public CellRecord(CellTable cells)
	{
		owner = cells;
	}
}
