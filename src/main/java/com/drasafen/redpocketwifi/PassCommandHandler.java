package com.drasafen.redpocketwifi;

import org.json.JSONObject;

public class PassCommandHandler
	implements CommandHandler
{
	private AppContext2 store = null;

	public PassCommandHandler(AppContext2 store)
	{
		this.store = store;
	}

	/**
	 * Matches "addpass" and "removepass" without regard to case. Both return true even when oid is
	 * not positive. Other commands and any exception return false.
	 */
	@Override
	public Boolean handleCommand(ActionMessage action, String command, JSONObject json)
	{
		try
		{
			Long rssid = json.optLong("oid", 0);
			if (command.equalsIgnoreCase("addpass"))
			{
				if (rssid > 0)
				{
					// "sta" is in seconds and becomes milliseconds.
					Long gtime = json.optLong("sta", 0) * 1000;
					Long dmin = json.optLong("dur", Long.MAX_VALUE);
					// Minutes become milliseconds, e.g. 30 becomes 1800000. A missing value stays
					// Long.MAX_VALUE, meaning no limit, and negative values pass through unscaled.
					if (dmin >= 0 && dmin < Long.MAX_VALUE)
					{
						dmin *= 60 * 1000;
					}
					Long pmins = json.optLong("rpt", 0);
					Long tmins = json.optLong("tim", Long.MAX_VALUE);
					if (tmins >= 0 && tmins < Long.MAX_VALUE)
					{
						tmins *= 60 * 1000;
					}
					Long bmax = json.optLong("byt", Long.MAX_VALUE);
					String ssids = json.optString("sid", "");
					String geo = json.optString("reg", "");
					String mnos = json.optString("mnc", "");
					String cids = json.optString("cid", "");
					// roam is null when "rom" is missing or null, so unset stays distinct from
					// false.
					Boolean roam = json.isNull("rom") ? null : json.optBoolean("rom", false);
					String isos = json.optString("cou", "");
					String tags = json.optString("tag", "");
					// Defaults to the current server time in seconds.
					Long ztime = json.optLong("zul", ServerClock.now() / 1000);
					store.getPassesTable().addPass(gtime, dmin, pmins, tmins, bmax, ssids, geo, mnos, cids, roam, isos, tags, ztime, rssid);
				}
				return true;
			}
			if (command.equalsIgnoreCase("removepass"))
			{
				// A positive oid removes only the first pass with that objectId. Otherwise every
				// pass is removed.
				if (rssid > 0)
				{
					for (Object passObj : store.getPassesTable().getPasses())
					{
						Pass pass = (Pass)passObj;
						if (pass.objectId.equals(rssid))
						{
							store.getPassesTable().removePass(pass.id);
							break;
						}
					}
				}
				else
				{
					store.getPassesTable().removeAllPasses();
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
