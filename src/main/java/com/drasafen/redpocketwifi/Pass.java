/*
 * Holds one row of the passes table as PassDao reads and writes it; roaming is the one field whose
 * null means not set, which PassDao stores as 2.
 */
package com.drasafen.redpocketwifi;

// pass object
public class Pass
{
	final PassDao owner;

	public Long id = 0l;
	public Long start = 0l;
	public Long duration = 0l;
	public Long repeat = 0l;
	public Long limitTime = 0l;
	public Long limitBytes = 0l;
	public String limitSsids = "";
	public String regions = "";
	public String mccmnc = "";
	public String cellIds = "";
	public Boolean roaming = null;
	public String countries = "";
	public String tags = "";
	
	public Long time = 0l;
	public Long updated = 0l;
	public Long objectId = 0l;
	
	public Pass(PassDao passes)
	{
		owner = passes;
	}
}
