/*
 * Stores traders in a SQLite table and keeps an in-memory list of them in cache. Each public read
 * or write takes the DATABASE lock from DbLock and opens a read or write with beginRead or
 * beginWrite. It ends that read or write in a finally block before the lock is released.
 * getTraders fills cache from a full query and hands out clones of it, and the add and remove
 * methods clear cache so the next read reloads it. Coordinates are stored as integer millionths of
 * a degree, and disnointernet as 0, 1 or 2 for false, true or unknown. presharedkey and captive
 * pass through toStoredText on write.
 */
package com.drasafen.redpocketwifi;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

public class TraderTable extends DbTable
{
	/**
	 * Rows last loaded by getTraders, or null when they must be reloaded; callers get shallow
	 * clones, so the Trader objects inside are shared with every caller.
	 */
	private ArrayList cache = null;
	
	public TraderTable(AppContext2 b, DatabaseHelper databaseHelper)
	{
		super(b, databaseHelper);
	}
	
	@Override
	public String getDisplayName()
	{
		return "Traders";
	}
	
	@Override
	public String getTableName()
	{
		return "traders";
	}
	
	/**
	 * Lists the columns that pass through toStoredText() on write. tableName is not used.
	 */
	@Override
	public Boolean isSensitiveColumn(String tableName, String columnName)
	{
		return (
			columnName.equals("presharedkey") 
			|| columnName.equals("captive")
		);
	}

	/**
	 * Drops any existing table first, so calling this deletes every row; removeAllTraders and the
	 * failed version-96 migration both go through here, and clearing cache at the end keeps it
	 * from serving rows that are gone.
	 */
	@Override
	public void createTable(SQLiteDatabase db)
	{
		String s = null;
		s = "DROP TABLE IF EXISTS " + getTableName();
		db.execSQL(s);
		// Reads name their columns explicitly, so the column order here does not have to match the
		// cursor indexes.
		s = "CREATE TABLE " + getTableName() + "(id INTEGER PRIMARY KEY, name TEXT, tag TEXT, iconUrl TEXT, iconrgb INTEGER, termsUrl TEXT, notification TEXT, captive TEXT, bssid TEXT, ssid TEXT, presharedkey TEXT, security TEXT, latitude INTEGER, longitude INTEGER, range INTEGER, rssi INTEGER, disrssi INTEGER, disencoding INTEGER, dislatency INTEGER, disloss INTEGER, disthroughput INTEGER, disuploadthroughput INTEGER, disnointernet INTEGER, blastrikefailed INTEGER, blastrikenotapproved INTEGER, blastrikeshort INTEGER, blanointernet INTEGER, blaslowinternet INTEGER, blapoorconnection INTEGER, blainterventionlong INTEGER, blainterventionshort INTEGER, blacaptivebssid INTEGER, blacaptivessid INTEGER, blainvalidssl INTEGER, complex INTEGER, time INTEGER, updated INTEGER, objectid INTEGER)";
		db.execSQL(s);
		s = "DB Created " + getTableName();
		Logger.log(s);
		cache = null;
	}
	
	/**
	 * Runs only the branch for the exact oldVersion passed, adding the columns introduced after
	 * that version; any other oldVersion value leaves the table unchanged.
	 */
	@Override
	public void upgradeTable(SQLiteDatabase db, int oldVersion)
	{
		if (oldVersion == 86)
		{
			db.execSQL("ALTER TABLE " + getTableName() + " ADD disrssi INTEGER");
			db.execSQL("ALTER TABLE " + getTableName() + " ADD disencoding INTEGER");
			db.execSQL("ALTER TABLE " + getTableName() + " ADD disthroughput INTEGER");
			db.execSQL("ALTER TABLE " + getTableName() + " ADD disnointernet INTEGER");
			Logger.log("DB Altered " + getTableName());
		}
		else if (oldVersion == 96)
		{
			// If re-encoding the two sensitive columns throws, the table is rebuilt through
			// createTable, which drops every stored trader but leaves the current schema.
			try
			{
				//sensitive columns
				String[] encryptedColumns = {
						"presharedkey",
						"captive"
				};
				//no new columns were added
				helper.upgradeEncryption(db, getTableName(), encryptedColumns);
			}
			catch (Exception ex)
			{
				Logger.error(ex);
				createTable(db); //recreate the table if the migration fails
			}
		}
		else if (oldVersion == 98)
		{
			db.execSQL("ALTER TABLE " + getTableName() + " ADD objectid INTEGER");
			Logger.log("DB Altered " + getTableName());
		}
		else if (oldVersion == 99)
		{
			//add latency,loss measures
			db.execSQL("ALTER TABLE " + getTableName() + " ADD dislatency INTEGER");
			db.execSQL("ALTER TABLE " + getTableName() + " ADD disloss INTEGER");
			Logger.log("DB Altered " + getTableName());
		}
		else if (oldVersion == 100)
		{
			//add upload throughput
			db.execSQL("ALTER TABLE " + getTableName() + " ADD disuploadthroughput INTEGER");
			Logger.log("DB Altered " + getTableName());
		}
		else if (oldVersion == 106)
		{
			db.execSQL("ALTER TABLE " + getTableName() + " ADD blastrikefailed INTEGER");
			db.execSQL("ALTER TABLE " + getTableName() + " ADD blastrikenotapproved INTEGER");
			db.execSQL("ALTER TABLE " + getTableName() + " ADD blastrikeshort INTEGER");
			db.execSQL("ALTER TABLE " + getTableName() + " ADD blanointernet INTEGER");
			db.execSQL("ALTER TABLE " + getTableName() + " ADD blaslowinternet INTEGER");
			db.execSQL("ALTER TABLE " + getTableName() + " ADD blapoorconnection INTEGER");
			db.execSQL("ALTER TABLE " + getTableName() + " ADD blainterventionlong INTEGER");
			db.execSQL("ALTER TABLE " + getTableName() + " ADD blainterventionshort INTEGER");
			db.execSQL("ALTER TABLE " + getTableName() + " ADD blacaptivebssid INTEGER");
			db.execSQL("ALTER TABLE " + getTableName() + " ADD blacaptivessid INTEGER");
			db.execSQL("ALTER TABLE " + getTableName() + " ADD blainvalidssl INTEGER");
			Logger.log("DB Altered " + getTableName());
		}
	}
	
	/**
	 * Factories that bind a new record to this table; each returns a fresh object holding its
	 * constructor defaults.
	 */
	public Trader newTrader()
	{
		return new Trader(this);
	}
	
	public RssiStats newRssiStats()
	{
		return new RssiStats(this);
	}
	
	public DisStats newDisStats()
	{
		return new DisStats(this);
	}

	public BlaStats newBlaStats()
	{
		return new BlaStats(this);
	}
	
	//returns a copy of the cached list
	public ArrayList getTraders()
	{
		// Holds handleError's result; when true, the app is told of the database error after
		// endRead has run.
		Boolean handled = false;
		
		try {
			
			// When the lock cannot be taken, an empty list comes back, and the outer finally still
			// runs DbLock.release.
			if (!DbLock.acquire(LockType.DATABASE))
				return new ArrayList();
			
			// A loaded cache is served without touching the database; the clone is shallow, so the
			// caller gets a new list holding the same Trader objects as the cache.
			if (this.cache != null)
				return (ArrayList)this.cache.clone();

			// traders is the very object that becomes cache, so each row added below lands in the
			// cache directly.
			ArrayList traders = new ArrayList();
			try
			{
				// The cache is set before the read; a read that fails part way clears it again.
				this.cache = traders;
				beginRead("getTraders");
				
				// The order of columns in this SELECT fixes the cursor indexes 0 to 37 used below;
				// a new column must go in the same place here, in getTraderByTag's column list,
				// and in both sets of reads.
				setCursor(getReadableDb().rawQuery(
					"SELECT " +
						"id," +
						"name," + 
						"tag," + 
						"iconUrl," + 
						"iconrgb," + 
						"termsUrl," + 
						"notification," + 
						"captive," + 
						"complex," +
						"bssid," + 
						"ssid," + 
						"presharedkey," + 
						"security," + 
						"latitude," + 
						"longitude," + 
						"range," + 
						"rssi," + 
						"disrssi," + 
						"disencoding," + 
						"dislatency," + 
						"disloss," + 
						"disthroughput," + 
						"disuploadthroughput," + 
						"disnointernet," + 
						"blastrikefailed," + 
						"blastrikenotapproved," + 
						"blastrikeshort," + 
						"blanointernet," + 
						"blaslowinternet," + 
						"blapoorconnection," + 
						"blainterventionlong," + 
						"blainterventionshort," + 
						"blacaptivebssid," + 
						"blacaptivessid," + 
						"blainvalidssl," + 
						"time," + 
						"updated," + 
						"objectid" + 
					" FROM " + 
						getTableName(), 
					null));
				if (getCursor() != null)
				{
					if (getCursor().moveToFirst())
					{
						do
						{
							Trader t = newTrader();
							
							t.id = getCursor().getLong(0);
							t.name = getCursor().getString(1);
							t.tag = getCursor().getString(2);
							t.iconUrl = getCursor().getString(3);
							t.iconrgb = getCursor().getInt(4);
							t.termsUrl = getCursor().getString(5);
							t.notification = getCursor().getString(6);
							t.captive = getCursor().getString(7);
							t.complex = getCursor().getInt(8);
							t.bssid = getCursor().getString(9);
							t.ssid = getCursor().getString(10);
							t.presharedkey = getCursor().getString(11);
							t.security = getCursor().getString(12);
							// Stored as integer millionths of a degree, so a stored 51500000 reads
							// back as 51.5.
							t.latitude = (double)getCursor().getLong(13) / 1000000;
							t.longitude = (double)getCursor().getLong(14) / 1000000;
							t.range = getCursor().getLong(15);
							t.rssi.rssi = getCursor().getInt(16);
							t.disStats.disrssi = getCursor().getInt(17);
							t.disStats.disencoding = getCursor().getInt(18);
							t.disStats.dislatency = getCursor().getInt(19);
							t.disStats.disloss = getCursor().getInt(20);
							t.disStats.disthroughput = getCursor().getLong(21);
							t.disStats.disuploadthroughput = getCursor().getLong(22);
							// 2 gives null for unknown, 1 gives true, and 0 or any other value
							// gives false.
							t.disStats.disnointernet = getCursor().getInt(23) == 2 ? null : getCursor().getInt(23) == 1;
							
							// The eleven bla counters are read as longs from indexes 24 to 34, in
							// SELECT order.
							t.blaStats.blastrikefailed = getCursor().getLong(24);
							t.blaStats.blastrikenotapproved = getCursor().getLong(25);
							t.blaStats.blastrikeshort = getCursor().getLong(26);
							t.blaStats.blanointernet = getCursor().getLong(27);
							t.blaStats.blaslowinternet = getCursor().getLong(28);
							t.blaStats.blapoorconnection = getCursor().getLong(29);
							t.blaStats.blainterventionlong = getCursor().getLong(30);
							t.blaStats.blainterventionshort = getCursor().getLong(31);
							t.blaStats.blacaptivebssid = getCursor().getLong(32);
							t.blaStats.blacaptivessid = getCursor().getLong(33);
							t.blaStats.blainvalidssl = getCursor().getLong(34);
							
							// time, updated and objectid take the last three indexes, 35 to 37.
							t.time = getCursor().getLong(35);
							t.updated = getCursor().getLong(36);
							t.objectId = getCursor().getLong(37);
							
							traders.add(t);
							
						} while (getCursor().moveToNext());
					}
					// Runs only when a cursor was returned.
					closeCursor();
				}
			}
			catch (Exception ex)
			{
				// Rows read before the error are dropped with the cache, so the next call queries
				// again from scratch.
				this.cache = null;
				handled = handleError(ex);
			}
			finally
			{
				endRead();
			}
			
			// The app is notified only after endRead, while this method still holds the lock.
			if (handled)
				AppContext2.getInstance().onDatabaseError(getDisplayName());
			
			// cache can be null here only if the read failed, so a failed read yields an empty
			// list rather than partial rows.
			if (this.cache == null)
				return new ArrayList();
			else
				return (ArrayList)traders.clone();
			
		} finally {
			
			// Runs on every return path, including the early ones above.
			DbLock.release(LockType.DATABASE);
			
		}
	}

	public Trader getTraderByTag(String tag)
	{
		try {
			
			// Returns null when no tag matches.
			Trader t = null;
			
			DbLock.acquire(LockType.DATABASE);
			
			// Seeding runs getTraders, which takes and releases the same DATABASE lock again
			// inside this hold; only the cache it fills is used, not the clone it returns.
			if (this.cache == null)
				getTraders(); //seed the cache
			
			// cache is still null here only when seeding failed; in that case a single-row query
			// by tag is tried instead.
			if (this.cache != null)
			{
				for (Trader q : (ArrayList<Trader>)this.cache)
				{
					// Ignores case, so "Cafe" matches a stored "CAFE"; a null tag argument never
					// matches.
					if (q.tag.equalsIgnoreCase(tag))
					{
						// t is the cached object itself, not a copy, so changes made to it show up
						// in later results from getTraderByTag and getTraders.
						t = q;
						break;
					}
				}
			}
			else
			{
				try
				{
					// This path leaves cache null; unlike getTraders, it does not notify the app
					// of a handled error.
					beginRead("getTrader");
					
					//just get the requested, do not seed the cache
					setCursor(getReadableDb().query(
						getTableName(), 
						new String[] { 
							"id",
							"name",
							"tag" ,
							"iconUrl",
							"iconrgb",
							"termsUrl",
							"notification",
							"captive",
							"complex",
							"bssid",
							"ssid",
							"presharedkey",
							"security",
							"latitude",
							"longitude",
							"range",
							"rssi",
							"disrssi",
							"disencoding",
							"dislatency",
							"disloss",
							"disthroughput",
							"disuploadthroughput",
							"disnointernet",
							"blastrikefailed",
							"blastrikenotapproved",
							"blastrikeshort",
							"blanointernet",
							"blaslowinternet",
							"blapoorconnection",
							"blainterventionlong",
							"blainterventionshort",
							"blacaptivebssid",
							"blacaptivessid",
							"blainvalidssl",
							"time",
							"updated",
							"objectid"
						},
						"tag=? COLLATE NOCASE",
						new String[] { tag },
						null,
						null,
						null,
						null
						)
					);
					
					// The column list matches getTraders' SELECT, so indexes 0 to 37 map the same
					// way; only the first matching row is read.
					if (getCursor() != null)
					{
						if (getCursor().moveToFirst())
						{
							t = newTrader();
							
							t.id = getCursor().getLong(0);
							t.name = getCursor().getString(1);
							t.tag = getCursor().getString(2);
							t.iconUrl = getCursor().getString(3);
							t.iconrgb = getCursor().getInt(4);
							t.termsUrl = getCursor().getString(5);
							t.notification = getCursor().getString(6);
							t.captive = getCursor().getString(7);
							t.complex = getCursor().getInt(8);
							t.bssid = getCursor().getString(9);
							t.ssid = getCursor().getString(10);
							t.presharedkey = getCursor().getString(11);
							t.security = getCursor().getString(12);
							t.latitude = (double)getCursor().getLong(13) / 1000000;
							t.longitude = (double)getCursor().getLong(14) / 1000000;
							t.range = getCursor().getLong(15);
							t.rssi.rssi = getCursor().getInt(16);
							t.disStats.disrssi = getCursor().getInt(17);
							t.disStats.disencoding = getCursor().getInt(18);
							t.disStats.dislatency = getCursor().getInt(19);
							t.disStats.disloss = getCursor().getInt(20);
							t.disStats.disthroughput = getCursor().getLong(21);
							t.disStats.disuploadthroughput = getCursor().getLong(22);
							t.disStats.disnointernet = getCursor().getInt(23) == 2 ? null : getCursor().getInt(23) == 1;
							
							t.blaStats.blastrikefailed = getCursor().getLong(24);
							t.blaStats.blastrikenotapproved = getCursor().getLong(25);
							t.blaStats.blastrikeshort = getCursor().getLong(26);
							t.blaStats.blanointernet = getCursor().getLong(27);
							t.blaStats.blaslowinternet = getCursor().getLong(28);
							t.blaStats.blapoorconnection = getCursor().getLong(29);
							t.blaStats.blainterventionlong = getCursor().getLong(30);
							t.blaStats.blainterventionshort = getCursor().getLong(31);
							t.blaStats.blacaptivebssid = getCursor().getLong(32);
							t.blaStats.blacaptivessid = getCursor().getLong(33);
							t.blaStats.blainvalidssl = getCursor().getLong(34);
								
							t.time = getCursor().getLong(35);
							t.updated = getCursor().getLong(36);
							t.objectId = getCursor().getLong(37);
						}
						closeCursor();
					}
				}
				catch (Exception ex)
				{
					handleError(ex);
				}
				finally
				{
					endRead();
				}
			}

			return t;
			
		} finally {
			
			DbLock.release(LockType.DATABASE);
			
		}
	}
	
	public Long getMostRecentUpdate()
	{
		// Starts at 0, so an empty table or a failed read returns 0, and a negative updated value
		// never lowers it.
		Long d = 0L;
		
		try {
			
			DbLock.acquire(LockType.DATABASE);
			
			try
			{
				beginRead("getMostRecentTrader");
				
				// Reads every row's updated value straight from the table; the cache is not
				// consulted.
				setCursor(getReadableDb().rawQuery("SELECT updated FROM " + getTableName(), null));
				if (getCursor() != null)
				{
					if (getCursor().moveToFirst())
					{
						do
						{
							// Keeps the running maximum: for rows with 1700, 1650 and 1720, d goes
							// 1700, 1700, then 1720.
							d = Math.max(d, getCursor().getLong(0));
						} while (getCursor().moveToNext());
					}
					closeCursor();
				}
			}
			catch (Exception ex)
			{
				handleError(ex);
			}
			finally
			{
				endRead();
			}
			
			return d;

		} finally {
			
			DbLock.release(LockType.DATABASE);
			
		}
	}
	
	public void addTraders(ArrayList traders)
	{
		try {
			
			// All deletes run before any insert inside one transaction, so two list entries with
			// the same tag are both inserted, while any stored rows with that tag are removed
			// first.
			DbLock.acquire(LockType.DATABASE);
			
			try
			{
				beginWrite("addTraders");
				// If anything throws before setTransactionSuccessful, endTransaction below rolls
				// back every delete and insert together.
				getWritableDb().beginTransaction();
				
				//delete by tag
				for (Trader t : (ArrayList<Trader>)traders)
					if (t.tag.length() > 0)
						getWritableDb().delete(getTableName(), "tag=? COLLATE NOCASE", new String[] { t.tag });
				
				//now insert the new/updated entries
				for (Trader t : (ArrayList<Trader>)traders)
				{
					//skip broken entries
					if (t.tag.length() > 0)
					{
						// id is not put, so SQLite assigns a new row id and the Trader's own id
						// field is ignored.
						ContentValues cv = new ContentValues();
						cv.put("name", t.name);
						cv.put("tag", t.tag);
						cv.put("iconUrl", t.iconUrl);
						cv.put("iconrgb", t.iconrgb);
						cv.put("termsUrl", t.termsUrl);
						cv.put("notification", t.notification);
						// captive and presharedkey are the two columns isSensitiveColumn names, so
						// both go through toStoredText.
						cv.put("captive", toStoredText(t.captive));
						cv.put("complex", t.complex);
						cv.put("bssid", t.bssid);
						cv.put("ssid", t.ssid);
						cv.put("presharedkey", toStoredText(t.presharedkey));
						cv.put("security", t.security);
						// 0.5 is added before NumberUtil.toLong converts the value to whole
						// millionths; for example, 51.5 becomes 51500000.5 before conversion.
						cv.put("latitude", NumberUtil.toLong(t.latitude * 1000000 + 0.5));
						cv.put("longitude", NumberUtil.toLong(t.longitude * 1000000 + 0.5));
						cv.put("range", t.range);
						cv.put("rssi", t.rssi.rssi);
						cv.put("disrssi", t.disStats.disrssi);
						cv.put("disencoding", t.disStats.disencoding);
						cv.put("dislatency", t.disStats.dislatency);
						cv.put("disloss", t.disStats.disloss);
						cv.put("disthroughput", t.disStats.disthroughput);
						cv.put("disuploadthroughput", t.disStats.disuploadthroughput);
						// The inverse of the read mapping: null becomes 2, true becomes 1, false
						// becomes 0.
						cv.put("disnointernet", t.disStats.disnointernet == null ? 2 : t.disStats.disnointernet ? 1 : 0);
						cv.put("blastrikefailed", t.blaStats.blastrikefailed);
						cv.put("blastrikenotapproved", t.blaStats.blastrikenotapproved);
						cv.put("blastrikeshort", t.blaStats.blastrikeshort);
						cv.put("blanointernet", t.blaStats.blanointernet);
						cv.put("blaslowinternet", t.blaStats.blaslowinternet);
						cv.put("blapoorconnection", t.blaStats.blapoorconnection);
						cv.put("blainterventionlong", t.blaStats.blainterventionlong);
						cv.put("blainterventionshort", t.blaStats.blainterventionshort);
						cv.put("blacaptivebssid", t.blaStats.blacaptivebssid);
						cv.put("blacaptivessid", t.blaStats.blacaptivessid);
						cv.put("blainvalidssl", t.blaStats.blainvalidssl);
						// time is stamped from the server clock in seconds at insert, not taken
						// from the Trader; removeTradersOlderThan compares rows against it.
						cv.put("time", ServerClock.now() / 1000);
						cv.put("updated", t.updated);
						cv.put("objectid", t.objectId);
						
						getWritableDb().insert(getTableName(), null, cv);
					}
				}
				
				getWritableDb().setTransactionSuccessful();
			}
			catch (Exception ex)
			{
				handleError(ex);
			}
			finally
			{
				try
				{
					// endTransaction commits only if setTransactionSuccessful ran; any error it
					// throws is swallowed so that cache is still cleared and endWrite still runs.
					if (getWritableDb() != null && getWritableDb().inTransaction())
						getWritableDb().endTransaction();
				}
				catch (Exception ex)
				{
				}
				cache = null;
				endWrite();
			}
			
        } finally {
        	
            DbLock.release(LockType.DATABASE);
            
        }
		
		// Runs after the lock is released; each getTraders call takes the lock itself, the first
		// one reloads cache, and the second is served from it.
		Logger.log(
				"DB Added " + 
						getTableName() + 
						", count " + NumberUtil.format(getTraders().size()) + 
						": " + 
						describeTraders(getTraders(), true)
		);
	}
	
	public void addTrader(String name, String tag, String iconUrl, Integer iconrgb, String termsUrl, String notification, String captive, Integer complex, String ssid, String bssid, Long objectId, Long updated)
	{
		// Same as addTraderWithPresharedKey with an empty preshared key.
		addTraderWithPresharedKey(name, tag, iconUrl, iconrgb, termsUrl, notification, captive, complex, ssid, bssid, "", objectId, updated);
	}
	
	public void addTraderWithPresharedKey(String name, String tag, String iconUrl, Integer iconrgb, String termsUrl, String notification, String captive, Integer complex, String ssid, String bssid, String presharedkey, Long objectId, Long updated)
	{
		if (tag.length() == 0)
			return; //broken entry, do not even remove on tag
		
		//replace any existing entry with the same tag
		removeTrader(tag);
		
		// removeTrader above takes and releases the lock on its own, so the delete and this insert
		// are two separate locked steps with no transaction around them; if the insert fails, no
		// row is left for the tag.
		try {
			
			DbLock.acquire(LockType.DATABASE);
			
			try
			{
				beginWrite("addTrader");
				
				ContentValues cv = new ContentValues();
				cv.put("name", name);
				cv.put("tag", tag);
				cv.put("iconUrl", iconUrl);
				cv.put("iconrgb", iconrgb);
				cv.put("termsUrl", termsUrl);
				cv.put("notification", notification);
				cv.put("captive", toStoredText(captive));
				cv.put("complex", complex);
				cv.put("bssid", bssid);
				cv.put("ssid", ssid);
				cv.put("presharedkey", toStoredText(presharedkey));
				// Fields not passed in are written as defaults: coordinates 0.0, all counters 0,
				// and disnointernet 2 for unknown.
				cv.put("security", "");
				cv.put("latitude", 0.0);
				cv.put("longitude", 0.0);
				cv.put("range", 0L);
				cv.put("rssi", 0);
				cv.put("disrssi", 0);
				cv.put("disencoding", 0);
				cv.put("dislatency", 0);
				cv.put("disloss", 0);
				cv.put("disthroughput", 0);
				cv.put("disuploadthroughput", 0);
				cv.put("disnointernet", 2);
				cv.put("blastrikefailed", 0L);
				cv.put("blastrikenotapproved", 0L);
				cv.put("blastrikeshort", 0L);
				cv.put("blanointernet", 0L);
				cv.put("blaslowinternet", 0L);
				cv.put("blapoorconnection", 0L);
				cv.put("blainterventionlong", 0L);
				cv.put("blainterventionshort", 0L);
				cv.put("blacaptivebssid", 0L);
				cv.put("blacaptivessid", 0L);
				cv.put("blainvalidssl", 0L);
				cv.put("time", ServerClock.now() / 1000);
				cv.put("updated", updated);
				cv.put("objectid", objectId);
				
				getWritableDb().insert(getTableName(), null, cv);
				// Runs only after a successful insert; removeTrader has already cleared cache, so
				// a failed insert still leaves no stale list.
				cache = null;
			}
			catch (Exception ex)
			{
				handleError(ex);
			}
			finally
			{
				endWrite();
			}
			
        } finally {
        	
            DbLock.release(LockType.DATABASE);
            
        }
		
		// Calls getTraders after releasing the lock, so the count reflects a fresh reload.
		Logger.log(
				"DB Added trader" + 
						", count " + NumberUtil.format(getTraders().size())
						);
	}
	
	public void removeAllTraders()
	{
		// Empties the table by dropping and recreating it through createTable, which also brings
		// its schema to the current column set.
		try {
			
			DbLock.acquire(LockType.DATABASE);
			
			try
			{
				beginWrite("removeTraders");
				//recreate the table to remove all entries
				createTable(getWritableDb());
				cache = null;
			}
			catch (Exception ex)
			{
				handleError(ex);
			}
			finally
			{
				endWrite();
			}
			
        } finally {
        	
            DbLock.release(LockType.DATABASE);
            
        }
	}
	
	public void removeTrader(String tag)
	{
		// Counts the rows removed; it stays 0 on error, so the log line at the end appears only
		// when something was deleted.
		int del = 0;
		
		try {
			
			DbLock.acquire(LockType.DATABASE);
			
			try
			{
				beginWrite("removeTrader");
				
				// Every row whose tag matches ignoring case is removed, not only the first.
				del = getWritableDb().delete(getTableName(), "tag=? COLLATE NOCASE", new String[] { tag });
				
				cache = null;
			}
			catch (Exception ex)
			{
				handleError(ex);
			}
			finally
			{
				endWrite();
			}
			
        } finally {
        	
            DbLock.release(LockType.DATABASE);
            
        }
		
		if (del > 0)
			Logger.log("DB Removed trader, " + tag);
	}
	
	public void removeTradersOlderThan(Long days)
	{
		int del = 0;
		// Computed in seconds, like the time column: days=7 subtracts 604800000 ms from now, and
		// the result is then divided by 1000.
		Long cutoff = (ServerClock.now() - days * 1000 * 60 * 60 * 24) / 1000;
		// Configs are read before the lock is taken; a trader whose tag equals any config's mark
		// or unit is kept.
		LinkedHashMap cMap = appContext.getConfigManager().getConfigs();
		try {
			
			DbLock.acquire(LockType.DATABASE);
			
			try
			{
				beginWrite("removeTradersByAge");
				
				getWritableDb().beginTransaction();
				
				// The cutoff is concatenated into the WHERE clause as a number; rows whose time is
				// below it are candidates for deletion.
				setCursor(getWritableDb().query(
						getTableName(), 
						new String[] { "id", "tag" },
						"time<" + cutoff.toString(),
						null,
						null,
						null,
						null,
						null
						));
				
				if (getCursor() != null)
				{
					if (getCursor().moveToFirst())
					{
						do
						{
							// The comparison with mark and unit below is case-sensitive, unlike
							// the NOCASE tag matching elsewhere in this class.
							String tag = getCursor().getString(1);
							//keep traders still referenced by a config
							if (tag.length() > 0)
							{
								for (Config c1 : (Collection<Config>)cMap.values())
								{
									if (c1.mark.equals(tag) || c1.unit.equals(tag))
									{
										tag = ""; //nuke it to prevent delete
										break;
									}
								}
							}
							// Deletes by id rather than tag, so only this expired row goes even if
							// another row shares its tag; del adds up the counts.
							if (tag.length() > 0)
								del = getWritableDb().delete(getTableName(), "id=?", new String[] { NumberUtil.toText(getCursor().getLong(0)) }) + del;
						} while (getCursor().moveToNext());
					}
					closeCursor();
				}
				
				getWritableDb().setTransactionSuccessful();
			}
			catch (Exception ex)
			{
				handleError(ex);
			}
			finally
			{
				try
				{
					if (getWritableDb() != null && getWritableDb().inTransaction())
						getWritableDb().endTransaction();
				}
				catch (Exception ex)
				{
				}
				// Cleared whether the transaction committed or rolled back.
				cache = null;
				endWrite();
			}
			
        } finally {
        	
            DbLock.release(LockType.DATABASE);
            
        }
		
		// cutoff is multiplied back to milliseconds for formatting.
		Logger.log("DB Removed " + NumberUtil.format(del) + " " + getTableName() + " by age older than " + NumberUtil.formatTime(cutoff * 1000, false));
	}
	
	public String describeTraders(ArrayList traders, Boolean brief)
	{
		// Brief mode starts empty, so names join as "A; B". Full mode starts with a space, so even
		// the first entry follows a line break. A null list yields "null".
		String s = brief ? "" : " ";
		if (traders != null)
		{
			for (Trader t : (ArrayList<Trader>)traders)
			{
				try
				{
					// In full mode, an iconrgb of -1 prints as "#ffffffff", and captive goes
					// through toDisplayText and then Logger.mask.
					if (brief)
						s += (s.length() > 0 ? "; " : "") + t.name;
					else
						s += (s.length() > 0 ? "\r\n" : "") + "    TRADER: " + t.name + ";" + t.tag + ";" + t.ssid + ";" + t.iconUrl + ";#" + Integer.toHexString(t.iconrgb) + ";" + t.notification + ";" + Logger.mask(toDisplayText(t.captive)) + ";" + t.time.toString();
				}
				catch (Exception ex) {}
			}
		}
		else
			s = "null";
		// Any trader that throws while being formatted, such as one with a null time, adds
		// nothing, because the concatenation fails before s is assigned.
		return s;
	}
}
