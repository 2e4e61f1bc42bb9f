/*
 * Keeps frequent networks in the frequents table and serves them through a shared in-memory cache.
 * getFrequents loads every row once, sorts it with FrequentComparator2 and hands out shallow
 * copies, so the Frequent objects are shared with the cache. Every write path clears the cache,
 * and createTable clears it too. Stats travel as JSON text through parseStats and serializeStats.
 * bssid and ssid go through toStoredText, and coordinates go through toStoredNumber as integer
 * millionths of a degree. Each public database method holds DbLock DATABASE around a
 * beginRead/endRead or beginWrite/endWrite pair.
 */
package com.drasafen.redpocketwifi;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FrequentsTable
	extends DbTable
{
	public FrequentsTable(AppContext2 appContext, DatabaseHelper dbHelper)
	{
		super(appContext, dbHelper);
	}
	@Override
	public String getDisplayName()
	{
		return "Frequents";
	}
	@Override
	public String getTableName()
	{
		return "frequents";
	}
	@Override
	public Boolean isSensitiveColumn(String tableName, String columnName)
	{
		// Only bssid, ssid and the two coordinates count as sensitive; the tableName argument is
		// not consulted.
		return
			columnName.equals("bssid") ||
			columnName.equals("ssid") ||
			columnName.equals("latitude") ||
			columnName.equals("longitude");
	}

	@Override
	public void createTable(SQLiteDatabase db)
	{
		// Create frequents table, stats are kept in the counts column
		db.execSQL("DROP TABLE IF EXISTS frequents");
		// The coordinate columns are INTEGER because writers store degrees times 1,000,000, and
		// counts holds serializeStats output.
		db.execSQL("CREATE TABLE frequents(id INTEGER PRIMARY KEY, bssid TEXT, ssid TEXT, latitude INTEGER, longitude INTEGER, accuracy INTEGER, security TEXT, rssi INTEGER, channel INTEGER, counts TEXT, state INTEGER, time INTEGER)");
		Logger.log("DB Created frequents");
		// Dropping the table removes every row, so any cached list would be stale.
		cachedFrequents = null;
	}

	@Override
	public void upgradeTable(SQLiteDatabase db, int oldVersion)
	{
		// Only upgrades from versions 90 and 96 do anything. If the helper step throws, the error
		// is logged and the table is dropped and recreated empty, losing its rows.
		if (oldVersion == 90)
		{
			try
			{
				helper.migrateRows(db, "frequents", new String[] { "bssid", "ssid" }, new String[] { "latitude", "longitude" });
			}
			catch (Throwable ex)
			{
				Logger.error(ex);
				createTable(db);
			}
		}
		else if (oldVersion == 96)
		{
			try
			{
				helper.upgradeEncryption(db, "frequents", new String[] { "bssid", "ssid" });
			}
			catch (Throwable ex)
			{
				Logger.error(ex);
				createTable(db);
			}
		}
	}

	public Frequent newFrequent()
	{
		return new Frequent(this);
	}
	public FrequentStats newStats()
	{
		return new FrequentStats(this);
	}
	public FrequentDay newDay()
	{
		return new FrequentDay(this);
	}

	public FrequentStats parseStats(String string)
	{
		// Null input skips parsing and returns these empty stats. A JSONException part way through
		// returns whatever days were added before it.
		FrequentStats stats = newStats();
		try
		{
			DbLock.acquire(LockType.DATABASE);

			try
			{
				// Parse stats
				if (string != null)
				{
					JSONObject json = new JSONObject(string);
					// A missing key reads as 0 here and for every per-day key.
					stats.count = json.optLong("cnt", 0);
					stats.days = new ArrayList();
					JSONArray jdays = json.optJSONArray("days");
					if (jdays != null)
					{
						for (Integer i = 0; i < jdays.length(); i++)
						{
							JSONObject jday = jdays.getJSONObject(i);
							FrequentDay day = newDay();
							day.dayStart = jday.optInt("dto", 0);
							day.dayEnd = jday.optInt("dwe", 0);
							day.count = jday.optLong("cnt", 0);
							day.bytesDown = jday.optLong("bda", 0);
							day.bytesUp = jday.optLong("blu", 0);
							day.bytesIn = jday.optLong("bdi", 0);
							day.bytesOut = jday.optLong("bni", 0);
							// When present, the comma-joined buc value overrides the four separate
							// byte keys in down, up, in, out order; for example "10,20,30,40"
							// gives bytesDown 10 and bytesOut 40. serializeStats writes only this
							// form.
							String buc = jday.optString("buc", "");
							if (buc.length() > 0)
							{
								String[] ref = buc.split(",");
								day.bytesDown = Long.parseLong(ref[0]);
								day.bytesUp = Long.parseLong(ref[1]);
								day.bytesIn = Long.parseLong(ref[2]);
								day.bytesOut = Long.parseLong(ref[3]);
							}
							// Entries whose dayStart is 0 or below, including those with no key,
							// are dropped.
							if (day.dayStart > 0)
							{
								stats.days.add(day);
							}
						}
					}
				}
			}
			catch (JSONException ex)
			{
				Logger.error(ex);
			}
		}
		finally
		{
			DbLock.release(LockType.DATABASE);
		}

		return stats;
	}
	/**
	 * Mirrors parseStats, but always writes the byte counts as the single buc string. It returns
	 * an empty string if building the JSON throws.
	 */
	public String serializeStats(FrequentStats stats)
	{
		try
		{
			DbLock.acquire(LockType.DATABASE);

			try
			{
				JSONObject json = new JSONObject();
				json.put("cnt", stats.count);
				JSONArray jdays = new JSONArray();
				for (Object dayObj : stats.days)
				{
					FrequentDay day = (FrequentDay)dayObj;
					JSONObject jday = new JSONObject();
					jday.put("dto", day.dayStart);
					jday.put("dwe", day.dayEnd);
					jday.put("cnt", day.count);
					jday.put("buc", day.bytesDown.toString() + "," + day.bytesUp.toString() + "," + day.bytesIn.toString() + "," + day.bytesOut.toString());
					jdays.put(jday);
				}
				json.put("days", jdays);
				// Returning from inside the try still runs the finally, so the lock is released
				// first.
				return json.toString();
			}
			catch (JSONException ex)
			{
			}
		}
		finally
		{
			DbLock.release(LockType.DATABASE);
		}

		return "";
	}

	/**
	 * Null means the next getFrequents reloads. While a load runs, this holds the very list being
	 * filled, so a failed load is detected by finding it null.
	 */
	private ArrayList cachedFrequents = null; // Cache invalidated on changes to DB

	/**
	 * Returns an empty list when the lock cannot be taken. Otherwise it returns a shallow clone of
	 * the cache, so callers may reorder their copy without touching the cached order.
	 */
	public ArrayList getFrequents()
	{
		try
		{
			if (!DbLock.acquire(LockType.DATABASE))
			{
				return new ArrayList();
			}

			ArrayList frequents = cachedFrequents;
			if (frequents != null)
			{
				return (ArrayList)frequents.clone();
			}

			// Set from handleError; when true, the app is told of the database error only after
			// endRead.
			Boolean wasLocked = false;
			try
			{
				frequents = new ArrayList();
				// The list is cached before any row is read; a load that stops early clears it
				// again.
				cachedFrequents = frequents;
				beginRead("getFrequents");
				setCursor(getReadableDb().rawQuery("SELECT id,bssid,ssid,latitude,longitude,accuracy,security,rssi,channel,counts,state,time FROM frequents", null));
				if (getCursor() != null)
				{
					if (getCursor().moveToFirst())
					{
						do
						{
							Frequent frequent = new Frequent(this);
							frequent.id = getCursor().getLong(0);
							frequent.bssid = getCursor().getString(1);
							frequent.ssid = getCursor().getString(2);
							// The stored value is fromStoredNumber'd and then divided, so 51500000
							// reads back as 51.5 degrees.
							frequent.latitude = fromStoredNumber(getCursor().getLong(3)) / 1000000.0;
							frequent.longitude = fromStoredNumber(getCursor().getLong(4)) / 1000000.0;
							frequent.accuracy = getCursor().getLong(5);
							frequent.security = getCursor().getString(6);
							frequent.rssi = getCursor().getInt(7);
							frequent.channel = getCursor().getInt(8);
							frequent.counts = parseStats(getCursor().getString(9));
							frequent.state = getCursor().getInt(10);
							frequent.time = getCursor().getLong(11);
							frequents.add(frequent);
						}
						while (getCursor().moveToNext());
					}
					closeCursor();
				}
			}
			catch (IllegalStateException ex)
			{
				// An IllegalStateException only drops the partial cache; it does not go through
				// handleError or the error notification.
				cachedFrequents = null;
			}
			catch (Throwable ex)
			{
				cachedFrequents = null;
				wasLocked = handleError(ex);
			}
			finally
			{
				endRead();
			}
			if (wasLocked)
			{
				AppContext2.getInstance().onDatabaseError(getDisplayName());
			}

			// Sort by count and rssi, highest first
			Collections.sort(frequents, new FrequentComparator2(this));
			// A failed load has nulled the cache, so the partial list is not returned.
			return cachedFrequents == null ? new ArrayList() : (ArrayList)frequents.clone();
		}
		finally
		{
			DbLock.release(LockType.DATABASE);
		}
	}
	/**
	 * Runs as one transaction in two passes. The first pass updates each stored row whose bssid
	 * matches an entry and marks that entry with state -1. The second pass inserts the unmarked
	 * entries. The caller's Frequent objects are changed along the way.
	 */
	public void addFrequents(ArrayList frequents)
	{
		try
		{
			DbLock.acquire(LockType.DATABASE);

			try
			{
				beginWrite("addFrequents");
				getWritableDb().beginTransaction();
				for (Object frequentObj : frequents)
				{
					// Looks the row up by bssid, case-insensitively, after the same toStoredText
					// transform the insert uses.
					Frequent frequent = (Frequent)frequentObj;

					// Existing frequent
					setCursor(getWritableDb().query("frequents",
							new String[] { "id", "counts", "state", "latitude", "longitude", "accuracy", "rssi" },
							"bssid=? COLLATE NOCASE",
							new String[] { toStoredText(frequent.bssid) },
							null, null, null, null));
					if (getCursor() != null)
					{
						if (getCursor().moveToFirst())
						{
							ContentValues cv = new ContentValues();
							cv.put("state", frequent.state);
							// The caller's stats and state replace the stored ones wholesale;
							// nothing is merged.
							cv.put("counts", serializeStats(frequent.counts));
							// && binds tighter than ||, so coordinates are rewritten when both
							// stored raw values are 0, or the stored accuracy is 0, or a positive
							// new accuracy is smaller. Example: stored accuracy 50 and new 20
							// updates; a new accuracy of 0 updates only if the stored one is 0.
							if (getCursor().getLong(3) == 0 && getCursor().getLong(4) == 0 || getCursor().getLong(5) == 0 || frequent.accuracy > 0 && getCursor().getLong(5) > frequent.accuracy)
							{
								// Location missing or less accurate, update coordinates
								cv.put("latitude", toStoredNumber(NumberUtil.toLong(frequent.latitude * 1000000 + 0.5)));
								cv.put("longitude", toStoredNumber(NumberUtil.toLong(frequent.longitude * 1000000 + 0.5)));
								cv.put("accuracy", frequent.accuracy);
							}
							// Only negative readings count, and the stored value can only rise:
							// stored -70 and new -55 give -55, while new -80 keeps -70.
							if (frequent.rssi < 0)
							{
								// Update rssi
								cv.put("rssi", Math.max(getCursor().getLong(6), frequent.rssi));
							}
							// time is ServerClock.now() divided by 1000, the same scale the insert
							// uses.
							cv.put("time", ServerClock.now() / 1000);
							getWritableDb().update("frequents", cv, "id=?", new String[] { NumberUtil.toText(getCursor().getLong(0)) });
							// Marks the entry so the insert loop skips it.
							frequent.state = -1;
						}
						closeCursor();
					}
				}
				// All lookups run before any insert, so two new entries with the same bssid in one
				// call are both inserted. An entry that already had state -1 on input is also
				// skipped.
				for (Object frequentObj : frequents)
				{
					Frequent frequent = (Frequent)frequentObj;

					// Add frequent
					if (frequent.state != -1)
					{
						ContentValues cv = new ContentValues();
						cv.put("bssid", toStoredText(frequent.bssid));
						cv.put("ssid", toStoredText(frequent.ssid));
						// Degrees are scaled by 1,000,000 and 0.5 is added before
						// NumberUtil.toLong; 51.5 becomes 51500000.5 before conversion.
						cv.put("latitude", toStoredNumber(NumberUtil.toLong(frequent.latitude * 1000000 + 0.5)));
						cv.put("longitude", toStoredNumber(NumberUtil.toLong(frequent.longitude * 1000000 + 0.5)));
						cv.put("accuracy", frequent.accuracy);
						cv.put("security", frequent.security);
						cv.put("rssi", frequent.rssi);
						cv.put("channel", frequent.channel);
						cv.put("state", frequent.state);
						cv.put("counts", serializeStats(frequent.counts));
						cv.put("time", ServerClock.now() / 1000);
						getWritableDb().insert("frequents", null, cv);
					}
				}
				// Any exception skips this line, so endTransaction in the finally rolls back the
				// whole batch.
				getWritableDb().setTransactionSuccessful();
			}
			catch (Throwable ex)
			{
				handleError(ex);
			}
			finally
			{
				try
				{
					if (getWritableDb() != null && getWritableDb().inTransaction())
					{
						getWritableDb().endTransaction();
					}
				}
				catch (Throwable ex)
				{
				}
				// The cache is cleared even when the batch failed.
				cachedFrequents = null;
				endWrite();
			}
		}
		finally
		{
			DbLock.release(LockType.DATABASE);
		}
		// Calling getFrequents after the lock is released reloads the cache just to count the
		// rows.
		Logger.log("DB Added frequents, count " + NumberUtil.format(getFrequents().size()));
	}
	public void clearFrequents()
	{
		try
		{
			DbLock.acquire(LockType.DATABASE);
			
			try
			{
				beginWrite("removeFrequents");
				// Drops and recreates the table, which empties it and also clears the cache.
				createTable(getWritableDb());
				cachedFrequents = null;
			}
			catch (Throwable ex)
			{
				handleError(ex);
			}
			finally
			{
				endWrite();
			}
		}
		finally
		{
			DbLock.release(LockType.DATABASE);
		}
	}
	public void removeFrequent(String bssid)
	{
		Integer rows = 0;
		try
		{
			DbLock.acquire(LockType.DATABASE);
			
			try
			{
				beginWrite("removeFrequent");
				// Matches bssid case-insensitively through toStoredText, so every matching row is
				// deleted.
				rows = getWritableDb().delete("frequents",
					"bssid=? COLLATE NOCASE",
					new String[] { toStoredText(bssid) });
				cachedFrequents = null;
			}
			catch (Throwable ex)
			{
				handleError(ex);
			}
			finally
			{
				endWrite();
			}
		}
		finally
		{
			DbLock.release(LockType.DATABASE);
		}
		// The masked bssid is logged only for values under 64 characters. Nothing is logged when
		// no row was deleted or the delete threw.
		if (rows > 0 && bssid.length() < 64)
		{
			Logger.log("DB Removed frequent, " + Logger.mask(bssid));
		}
		else if (rows > 0)
		{
			Logger.log("DB Removed frequent");
		}
	}

	/**
	 * Builds a log string. A null list gives "null" and an empty list gives "". Summary mode gives
	 * quoted ssid, bssid and count for each entry. Full mode gives one line per entry with
	 * semicolon-separated fields and the stats JSON.
	 */
	public String dumpFrequents(ArrayList frequents, Boolean summary)
	{
		String dump = "";
		if (frequents != null)
		{
			for (Object frequentObj : frequents)
			{
				Frequent frequent = (Frequent)frequentObj;
				try
				{
					if (summary)
					{
						// The whole right side is built before +=, so an entry that throws adds
						// nothing and is skipped silently.
						dump += "\"" + toDisplayText(frequent.ssid) + "\" " + toDisplayText(frequent.bssid) + " " + frequent.counts.count.toString() + " ";
					}
					else
					{
						dump += "\r\n    FREQUENT: \"" + toDisplayText(frequent.ssid) + "\" " + toDisplayText(frequent.bssid) + " " +
							frequent.latitude.toString() + ";" +
							frequent.longitude.toString() + ";" +
							frequent.accuracy.toString() + ";" +
							frequent.security + ";" +
							frequent.rssi.toString() + ";" +
							frequent.channel.toString() + ";" +
							frequent.state.toString() + ";" + serializeStats(frequent.counts);
					}
				}
				catch (Throwable ex)
				{
				}
			}
		}
		else
		{
			dump = "null";
		}
		return dump;
	}
}
