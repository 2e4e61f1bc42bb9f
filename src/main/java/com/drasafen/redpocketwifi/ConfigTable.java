package com.drasafen.redpocketwifi;

import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedHashMap;

import org.json.JSONArray;

/**
 * The configs table: one row per Config, keyed by its id. Items are stored as a JSON array text
 * and the coordinates in millionths of a degree.
 */
public class ConfigTable extends DbTable
{
	public static final Integer DEFAULT_LEVEL = 0;
	public static final Integer DEFAULT_KIND = 0;
	public static final Integer DEFAULT_MODE = 0;

	/**
	 * Loaded configs, or null when the table must be read again.
	 */
	private LinkedHashMap cache = null;

	public ConfigTable(AppContext2 context, DatabaseHelper helper)
	{
		super(context, helper);
	}

	@Override
	public String getDisplayName()
	{ return "Configs"; }

	@Override
	public String getTableName()
	{ return "configs"; }

	@Override
	public Boolean isSensitiveColumn(String tableName, String columnName)
	{ return false; }

	@Override
	public void createTable(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS configs");
		db.execSQL("CREATE TABLE configs(id INTEGER PRIMARY KEY, kind INTEGER, title TEXT, description TEXT, " +
			"note TEXT, enabled INTEGER, items TEXT, name TEXT, url TEXT, tag TEXT, latitude INTEGER, longitude INTEGER, " +
			"starttime INTEGER, endtime INTEGER, mode INTEGER, interval INTEGER, delay INTEGER, retries INTEGER, " +
			"scale REAL, unit TEXT, timeout INTEGER, ratio REAL, mark TEXT, deadline INTEGER, lastrun INTEGER, " +
			"lastseen INTEGER, firstseen INTEGER, lastupdate INTEGER, count INTEGER, minimum REAL, maximum REAL, " +
			"priority INTEGER)");
		Logger.log("DB Created configs");
		cache = null;
	}

	public Config newConfig()
	{ return new Config(this); }

	/**
	 * Returns a copy of the cached configs keyed by id, in id order, or an empty map when the lock
	 * cannot be taken.
	 */
	public LinkedHashMap getConfigs()
	{
		try
		{
			if (!DbLock.acquire(LockType.DATABASE)) return new LinkedHashMap();

			LinkedHashMap configs = cache;
			if (configs != null) return new LinkedHashMap(configs);

			Boolean errorDetected = false;
			try
			{
				configs = new LinkedHashMap();
				cache = configs;
				beginRead("getConfigs");
				setCursor(getReadableDb().rawQuery("SELECT id,kind,title,description,note,enabled,items,name,url,tag," +
					"latitude,longitude,starttime,endtime,mode,interval,delay,retries,scale,unit,timeout,ratio,mark," +
					"deadline,lastrun,lastseen,firstseen,lastupdate,count,minimum,maximum,priority FROM configs ORDER BY id", null));
				if (getCursor() != null)
				{
					if (getCursor().moveToFirst())
					{
						do
						{
							Config c = newConfig();
							c.id = getCursor().getLong(0);
							c.kind = getCursor().getInt(1);
							c.title = getCursor().getString(2);
							c.description = getCursor().getString(3);
							c.note = getCursor().getString(4);
							c.enabled = getCursor().getInt(5) == 1;
							JSONArray items = new JSONArray(getCursor().getString(6));
							for (int i = 0; i < items.length(); i++)
								c.items.add(items.get(i));
							c.name = getCursor().getString(7);
							c.url = getCursor().getString(8);
							c.tag = getCursor().getString(9);
							c.latitude = getCursor().getLong(10) / 1000000.0;
							c.longitude = getCursor().getLong(11) / 1000000.0;
							c.startTime = getCursor().getLong(12);
							c.endTime = getCursor().getLong(13);
							c.mode = getCursor().getInt(14);
							c.interval = getCursor().getLong(15);
							c.delay = getCursor().getLong(16);
							c.retries = getCursor().getLong(17);
							c.scale = getCursor().getFloat(18);
							c.unit = getCursor().getString(19);
							c.timeout = getCursor().getLong(20);
							c.ratio = getCursor().getFloat(21);
							c.mark = getCursor().getString(22);
							c.deadline = getCursor().getLong(23);
							c.lastRun = getCursor().getLong(24);
							c.lastSeen = getCursor().getLong(25);
							c.firstSeen = getCursor().getLong(26);
							c.lastUpdate = getCursor().getLong(27);
							c.count = getCursor().getInt(28);
							c.minimum = getCursor().getDouble(29);
							c.maximum = getCursor().getDouble(30);
							c.priority = getCursor().getInt(31);
							configs.put(c.id, c);
						}
						while (getCursor().moveToNext());
					}
					closeCursor();
				}
			}
			catch (Exception error)
			{
				errorDetected = handleError(error);
			}
			finally
			{
				endRead();
			}

			if (errorDetected) appContext.onDatabaseError(getDisplayName());

			if (cache == null) return new LinkedHashMap();
			return new LinkedHashMap(configs);
		}
		finally
		{ DbLock.release(LockType.DATABASE); }
	}
}
