/*
 * Pairs a label and level with the Config that holds its values; owner is the ConfigTable given to
 * the constructor.
 */
package com.drasafen.redpocketwifi;

// setting object
public class Setting
{
	final ConfigTable owner;

	public String label = "";
	public Integer level = ConfigTable.DEFAULT_LEVEL;
	public Config settings = null;
	
	public Setting(ConfigTable table, String label, Integer level, Config settings)
	{
		// initialize
		owner = table;
		this.label = label;
		this.level = level;
		this.settings = settings;
	}
}
