/*
 * Keeps Pass records in the SQLite table passes and serves them from an in-memory list. Every
 * public method takes the DATABASE lock from DbLock, opens a read or write with beginRead or
 * beginWrite, and releases both in finally blocks. getPasses loads the table once into cache and
 * hands out copies, and each write sets cache to null so the next getPasses reloads. The nullable
 * Boolean roaming is stored as an integer, with 2 for null.
 */
package com.drasafen.redpocketwifi;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

// pass database
public class PassDao extends DbTable
{
	/**
	 * Null means not loaded; otherwise it is the list from the last load, which callers only ever
	 * see through a shallow clone.
	 */
	private ArrayList cache = null;
	
	public PassDao(AppContext2 context, DatabaseHelper helper) 
	{
		super(context, helper);
	}
	
	@Override
	public String getDisplayName()
	{ return "Passes"; }
	
	@Override
	public String getTableName()
	{ return "passes"; }
	
	@Override
	public Boolean isSensitiveColumn(String tableName, String columnName)
	{ return false; }

	@Override
	public void createTable(SQLiteDatabase db)
	{
		// roaming is stored as 0 = false, 1 = true, 2 = not set
		
		// delete existing table if any
		db.execSQL("DROP TABLE IF EXISTS passes");
		
		// create new table
		db.execSQL("CREATE TABLE passes(" +
			"id INTEGER PRIMARY KEY, start INTEGER, duration INTEGER, " +
			"repeat INTEGER, limittime INTEGER, limitbytes INTEGER, limitssids TEXT, " +
			"regions TEXT, mccmnc TEXT, cellids TEXT, " +
			"roaming INTEGER, countries TEXT, " +
			"tags TEXT, time INTEGER, updated INTEGER, objectid INTEGER)");
		
		// log status
		Logger.log("DB Created passes");
		
		// clear cached list
		cache = null;
	}

	@Override
	public void upgradeTable(SQLiteDatabase db, int oldVersion)
	{
		// Only a database upgraded from version 105 gets its passes table dropped and recreated,
		// losing its rows; any other old version leaves the table untouched.
		if (oldVersion == 105)
		{
			// use brute force
			createTable(db);
		}
	}
	
	public Pass newPass()
	{ return new Pass(this); }
	
	public ArrayList getPasses()
	{
		// return cached list of passes
		try
		{
			// If the lock cannot be taken, callers get an empty list rather than the cache.
			if (!DbLock.acquire(LockType.DATABASE)) return new ArrayList();
			
			ArrayList passes = cache;
	     	if (passes != null) return (ArrayList)passes.clone();
	     	
			Boolean errorDetected = false;

	     	try
	     	{
				// The fresh list is stored as cache before any row is read, so rows land in the
				// cache directly; if cache is null again by the check after the read, an empty
				// list is returned instead.
				passes = new ArrayList();
				cache = passes;
				beginRead("getPasses");
				
				// get records
				setCursor(getReadableDb().rawQuery("SELECT " +
					"id,start,duration,repeat," +
					"limittime,limitbytes,limitssids," +
					"regions,mccmnc,cellids,roaming,countries," +
					"tags,time,updated,objectid FROM passes", null));
					
				// parse records
				if (getCursor() != null)
				{
					if (getCursor().moveToFirst())
					{
						do
						{
							// create item
							Pass pass = newPass();
							pass.id = getCursor().getLong(0);
							pass.start = getCursor().getLong(1);
							pass.duration = getCursor().getLong(2);
							pass.repeat = getCursor().getLong(3);
							pass.limitTime = getCursor().getLong(4);
							pass.limitBytes = getCursor().getLong(5);
							pass.limitSsids = getCursor().getString(6);
							pass.regions = getCursor().getString(7);
							pass.mccmnc = getCursor().getString(8);
							pass.cellIds = getCursor().getString(9);
							// Decodes the stored integer: 0 gives false, 1 gives true, and 2 or
							// any larger value gives null.
							Integer roaming = getCursor().getInt(10);
							if (roaming < 2) pass.roaming = roaming == 1 ? true : false;
								else pass.roaming = null;
							pass.countries = getCursor().getString(11);
							pass.tags = getCursor().getString(12);
							pass.time = getCursor().getLong(13);
							pass.updated = getCursor().getLong(14);
							pass.objectId = getCursor().getLong(15);
	
							// save item
			     			passes.add(pass);
						}
						while (getCursor().moveToNext());
					}
					
					closeCursor();
				}
	
	     	}
	     	catch (Exception error)
	     	{
	     		// The result of handleError decides whether AppContext2.onDatabaseError is called,
	     		// and that call comes only after endRead.
	     		errorDetected = handleError(error);
	     	}
	     	finally
	     	{
				endRead();
	     	}
			
			if (errorDetected) AppContext2.getInstance().onDatabaseError(getDisplayName());
     	
	     	if (cache == null) return new ArrayList();
			return (ArrayList)passes.clone();
		}
		finally
		{ DbLock.release(LockType.DATABASE); }
	}

	/**
	 * Saves a batch in one transaction, replacing stored passes that share an objectId: all
	 * deletes run first, then all inserts. Because deletes precede inserts, two passes in the
	 * batch with objectId 7 are both stored, while any older row with 7 is gone. The time column
	 * is set at save, not taken from pass.time.
	 */
	public void addPasses(ArrayList passes)
	{
		// save passes
		try
		{
			DbLock.acquire(LockType.DATABASE);
			
     		try
     		{
				beginWrite("addPasses");
	
				// use transaction
				getWritableDb().beginTransaction();
				
				// remove existing by object id
         		for (Pass pass : (ArrayList<Pass>)passes)
         		{
		            getWritableDb().delete("passes", "objectid=?",
		               new String[] { NumberUtil.toText(pass.objectId) });
         		}
         		
				// add records
         		for (Pass pass : (ArrayList<Pass>)passes)
         		{
					ContentValues values = new ContentValues();
					values.put("start", pass.start);
					values.put("duration", pass.duration);
					values.put("repeat", pass.repeat);
					values.put("limittime", pass.limitTime);
					values.put("limitbytes", pass.limitBytes);
					values.put("limitssids", pass.limitSsids);
					values.put("regions", pass.regions);
					values.put("mccmnc", pass.mccmnc);
					values.put("cellids", pass.cellIds);
					// null becomes 2, true 1 and false 0, the inverse of the decoding in
					// getPasses.
					values.put("roaming", pass.roaming == null ? 2 : (pass.roaming ? 1 : 0));
					values.put("countries", pass.countries);
					values.put("tags", pass.tags);
					// Stored time is ServerClock.now() divided by 1000 with integer division, so
					// fractions are dropped.
					values.put("time", ServerClock.now() / 1000);
					values.put("updated", pass.updated);
					values.put("objectid", pass.objectId);
					getWritableDb().insert("passes", null, values);
         		}
         		
         		// complete transaction				
				getWritableDb().setTransactionSuccessful();
     		}
     		catch (Exception error)
     		{
     			handleError(error);
     		}
     		finally
     		{
     			// make sure transaction is finished
				try { if (getWritableDb() != null && getWritableDb().inTransaction()) getWritableDb().endTransaction(); }
				catch (Exception endError) {}
				
				// erase cached list
     			cache = null;
     			
				endWrite();
     		}
		}
		finally
		{ DbLock.release(LockType.DATABASE); }

		// Logged after the lock is released, because getPasses takes the lock itself; the first
		// call reloads the table and the second is served from the refilled cache.
		Logger.log("DB Added passes, count " + NumberUtil.format(getPasses().size()) + ": " + describePasses(getPasses()));
	}
	
	/**
	 * Inserts a single pass built from the arguments, outside any transaction and without removing
	 * rows with the same objectId, so calling it twice with one objectId stores two rows.
	 */
	public void addPass(
		// save pass
		Long start, Long duration,
		Long repeat, Long limitTime, Long limitBytes, String limitSsids,
		String regions, String mccmnc, String cellIds, Boolean roaming, String countries,
		String tags, Long updated, Long objectId)
	{
		try
		{
			DbLock.acquire(LockType.DATABASE);
	
     		try
     		{
         		beginWrite("addPass");
				
				ContentValues values = new ContentValues();
				values.put("start", start);
				values.put("duration", duration);
				values.put("repeat", repeat);
				values.put("limittime", limitTime);
				values.put("limitbytes", limitBytes);
				values.put("limitssids", limitSsids);
				values.put("regions", regions);
				values.put("mccmnc", mccmnc);
				values.put("cellids", cellIds);
				values.put("roaming", roaming == null ? 2 : (roaming ? 1 : 0));
				values.put("countries", countries);
				values.put("tags", tags);
				values.put("time", ServerClock.now() / 1000);
				values.put("updated", updated);
				values.put("objectid", objectId);
				getWritableDb().insert("passes", null, values);

				// erase cached list
				cache = null;
				
     		}
     		catch (Exception error)
     		{
     			handleError(error);
     		}
     		finally
     		{
				endWrite();
     		}
		}
		finally
		{ DbLock.release(LockType.DATABASE); }

		Logger.log("DB Added pass, count " + NumberUtil.format(getPasses().size()));
	}
	
	/**
	 * Deletes by primary key; removed stays 0 when nothing matches or an error occurs, and then
	 * nothing is logged.
	 */
	public void removePass(Long id)
	{
		// delete pass by id
		Integer removed = 0;
		
		try
		{
			DbLock.acquire(LockType.DATABASE);
			
     		try
     		{
				beginWrite("removePass");
 
				// remove
         		removed = getWritableDb().delete("passes", "id=?",
         		   new String[] { NumberUtil.toText(id) });

				// erase cached list
         		cache = null;
         		
     		}
     		catch (Exception error)
     		{
     			handleError(error);
     		}
     		finally
     		{
				endWrite();
     		}
     		
		}
		finally
		{ DbLock.release(LockType.DATABASE); }

		if (removed > 0) Logger.log("DB Removed pass, id " + id);
	}

	/**
	 * Clears the table by dropping and recreating it through createTable, which also resets the
	 * cache.
	 */
	public void removeAllPasses()
	{
		// remove all passes
		try
		{
			DbLock.acquire(LockType.DATABASE);
			
     		try
     		{
				beginWrite("removePasses");
	
				// reset table
				createTable(getWritableDb());
	
				// erase cached list
	         	cache = null;
     		}
     		catch (Exception error)
     		{
     			handleError(error);
     		}
     		finally
     		{
				endWrite();
     		}
		}
		finally
		{ DbLock.release(LockType.DATABASE); }
	}
	
	/**
	 * Builds a log string that starts with a single space, so the length check is always true and
	 * every pass, the first included, is preceded by CRLF and four spaces: one pass with start 10
	 * and duration 60 yields " \r\n    PASS: 10;60;...". A null list gives "null", and a pass
	 * whose text throws is left out.
	 */
	public String describePasses(ArrayList passes)
	{
		// return string describing passes semicolon-separated
		String desc = " ";
		if (passes != null)
		{
			for (Pass pass : (ArrayList<Pass>)passes)
			{
				// append text
				try
            	{
					desc = desc + (desc.length() > 0 ? "\r\n" : "") +
						"    PASS: " + pass.start + ";" +
						pass.duration + ";" + pass.repeat + ";" +
						pass.limitTime + ";" + pass.limitBytes + ";" + pass.limitSsids + ";" +
						pass.regions + ";" + pass.mccmnc + ";" + pass.cellIds + ";" +
						(pass.roaming == null ? "null" : pass.roaming) + ";" + pass.countries + ";" +
						pass.tags;
            	}
				catch (Exception error) {}
			}
		}
		else
		{ desc = "null"; }
		
		return desc;
	}
}
