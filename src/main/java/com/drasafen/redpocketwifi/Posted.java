/*
 * One posteds row: its id, name and save time, owned by a PostedDao.
 */
package com.drasafen.redpocketwifi;

// posted object
public class Posted
{
	final PostedDao owner;

	public Long id = 0l;
	public String name = "";
	public Long time = 0l;
	
	public Posted(PostedDao posteds)
	{
		owner = posteds;
	}
}
