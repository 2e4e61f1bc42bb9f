/*
 * Plain holder for one configuration record: every field is public and starts at a default, with
 * kind, mode and priority taken from ConfigTable constants, and owner fixed to the ConfigTable
 * passed to the constructor.
 */
package com.drasafen.redpocketwifi;

import java.util.ArrayList;

// config object
public class Config
{
	final ConfigTable owner;

	public Long id = 0l;
	public Integer kind = ConfigTable.DEFAULT_KIND;
	public String title = "";
	public String description = "";
	public String note = "";
	public Boolean enabled = true;
	public ArrayList items = new ArrayList();
	public String name = "";
	public String url = "";
	public String tag = "";
	public Double latitude = 0.0;
	public Double longitude = 0.0;
	public Long startTime = 0l;
	public Long endTime = 0l;
	public Integer mode = ConfigTable.DEFAULT_MODE;
	public Long interval = 0l;
	public Long delay = 0l;
	public Long retries = 0l;
	public Float scale = 0f;
	public String unit = "";
	public Long timeout = 0l;
	public Float ratio = 0f;
	public String mark = "";
	/**
	 * Defaults to Long.MAX_VALUE rather than 0, so an unset deadline is never earlier than any
	 * other Long value.
	 */
	public Long deadline = Long.MAX_VALUE;
	public Long lastRun = 0l;
	public Long lastSeen = 0l;
	public Long firstSeen = 0l;
	public Long lastUpdate = 0l;
	public Integer count = 1;
	public Double minimum = 0.0;
	public Double maximum = 0.0;
	public Integer priority = ConfigTable.DEFAULT_LEVEL;

	public Config(ConfigTable table)
	{
		// initialize
		owner = table;
	}
}
