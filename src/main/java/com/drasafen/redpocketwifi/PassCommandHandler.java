/*
 * Handles the addpass and removepass commands from a JSON payload keyed by short field names.
 * addpass converts the fields and hands them to PassesTable.addPass. removepass deletes the pass
 * with a matching objectId, or every pass when no positive oid is given. Either command returns
 * true even if nothing changed. Other commands, and any exception caught and logged, return false.
 */
package com.drasafen.redpocketwifi;

import org.json.JSONObject;

public class PassCommandHandler
	implements CommandHandler
{
	private AppContext2 app = null;

	public PassCommandHandler(AppContext2 app)
	{
		this.app = app;
	}

	@Override
	public Boolean handleCommand(ActionMessage action, String command, JSONObject json)
	{
		try
		{
			// A missing oid reads as 0, which addpass ignores and removepass treats as remove all.
			Long objectId = json.optLong("oid", 0);
			if (command.equalsIgnoreCase("addpass"))
			{
				if (objectId > 0)
				{
					// sta is multiplied by 1000; for example, 60 becomes 60000, and a missing
					// value stays 0.
					Long start = json.optLong("sta", 0) * 1000;
					Long duration = json.optLong("dur", Long.MAX_VALUE);
					// Only values from 0 up to just below Long.MAX_VALUE are scaled by 60,000, so
					// 30 becomes 1,800,000. A missing value stays Long.MAX_VALUE, and a negative
					// value passes through unchanged.
					if (duration >= 0 && duration < Long.MAX_VALUE)
					{
						duration *= 60 * 1000;
					}
					Long repeat = json.optLong("rpt", 0);
					Long limitTime = json.optLong("tim", Long.MAX_VALUE);
					// Same rule as duration: a missing tim stays Long.MAX_VALUE, and otherwise 30
					// becomes 1,800,000.
					if (limitTime >= 0 && limitTime < Long.MAX_VALUE)
					{
						limitTime *= 60 * 1000;
					}
					// byt is passed through unscaled, and a missing value stays Long.MAX_VALUE.
					Long limitBytes = json.optLong("byt", Long.MAX_VALUE);
					String ssids = json.optString("sid", "");
					String regions = json.optString("reg", "");
					String mccmnc = json.optString("mnc", "");
					String cellIds = json.optString("cid", "");
					// roaming is null when "rom" is missing or null, so unset stays distinct from
					// false.
					Boolean roaming = json.isNull("rom") ? null : json.optBoolean("rom", false);
					String countries = json.optString("cou", "");
					String tags = json.optString("tag", "");
					// A missing zul defaults to ServerClock.now() divided by 1000.
					Long updated = json.optLong("zul", ServerClock.now() / 1000);
					app.getPassesTable().addPass(start, duration, repeat, limitTime, limitBytes, ssids, regions, mccmnc, cellIds, roaming, countries, tags, updated, objectId);
				}
				// Returns true even when the pass was skipped for lacking a positive oid.
				return true;
			}
			if (command.equalsIgnoreCase("removepass"))
			{
				if (objectId > 0)
				{
					// Only the first pass whose objectId matches is removed, because of the break.
					for (Object passObj : app.getPassesTable().getPasses())
					{
						Pass pass = (Pass)passObj;
						if (pass.objectId.equals(objectId))
						{
							app.getPassesTable().removePass(pass.id);
							break;
						}
					}
				}
				else
				{
					// A missing, zero or negative oid removes every pass.
					app.getPassesTable().removeAllPasses();
				}
				return true;
			}
		}
		catch (Exception ex)
		{
			Logger.error(ex);
		}
		return false;
	}
}
