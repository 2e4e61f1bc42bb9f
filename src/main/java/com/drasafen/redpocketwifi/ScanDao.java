/*
 * Keeps scan records, each a Scan, in the SQLite table availables with an in-memory list cache.
 * bssid and ssid pass through toStoredText on write and toDisplayText on read, and latitude and
 * longitude are stored as integer millionths of a degree through toStoredNumber and
 * fromStoredNumber. Public methods take the DATABASE lock and a read or write, and every write
 * sets cache to null so that getScans reloads.
 */
package com.drasafen.redpocketwifi;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

// scan database
public class ScanDao extends DbTable
{
	/**
	 * Null until getScans loads the table; callers receive shallow clones of it.
	 */
	private ArrayList cache = null;
	
	public ScanDao(AppContext2 context, DatabaseHelper helper) 
	{
		super(context, helper);
	}
	
	@Override
	public String getDisplayName()
	{ return "Scans"; }
	
	@Override
	public String getTableName()
	{ return "availables"; }
	
	/**
	 * These are the columns written through toStoredText or toStoredNumber.
	 */
	@Override
	public Boolean isSensitiveColumn(String tableName, String columnName)
	{ return columnName.equals("bssid") || columnName.equals("ssid") || columnName.equals("latitude") || columnName.equals("longitude"); }
	
	/**
	 * The vertaccuracy column is only created when getVersion() returns more than 107; for a
	 * database at 107 the upgrade step adds it instead.
	 */
	@Override
	public void createTable(SQLiteDatabase db)
	{
        // get db version
        Integer version = getVersion();

		// latitude and longitude are stored in millionths of a degree
		
		// delete existing table if any
		db.execSQL("DROP TABLE IF EXISTS availables");
		
		// create new table
		db.execSQL("CREATE TABLE availables(id INTEGER PRIMARY KEY, " +
			"bssid TEXT, ssid TEXT, latitude INTEGER, longitude INTEGER, accuracy INTEGER, altitude INTEGER, " +
			(version > 107 ? "vertaccuracy INTEGER, " : "") + 
            "pressure REAL, security TEXT, " +
			"rssi INTEGER, channel INTEGER, cellid TEXT, time INTEGER)");
		
		// log status
		Logger.log("DB Created scans");
		
		// clear cached list
		cache = null;
	}
	
	@Override
	public void upgradeTable(SQLiteDatabase db, int oldVersion)
	{
		// Each branch handles one exact old version; for 90 and 96 a failed conversion drops and
		// recreates the table, so its rows are lost.
		if (oldVersion == 90)
		{
    		try
    		{
	    		// convert existing columns
    			helper.migrateRows(db, "availables", new String[] { "bssid", "ssid" },
    				new String[] { "latitude", "longitude" });
    		}
    		catch (Exception error)
    		{
    			// truncate table
    			Logger.error(error);
    			createTable(db);
    		}
		}
		else if (oldVersion == 96)
		{
    		try
    		{
	    		// convert existing columns
    			helper.upgradeEncryption(db, "availables", new String[] { "bssid", "ssid" });
    		}
    		catch (Exception error)
    		{
    			// truncate table
    			Logger.error(error);
    			createTable(db);
    		}
		}
		else if (oldVersion == 101)
		{
	       	// Versions 101, 102 and 107 each add one column in place, keeping existing rows, which
	       	// hold NULL in the new column.
	       	db.execSQL("ALTER TABLE availables ADD pressure REAL");
			Logger.log("DB Altered scans");
		}
		else if (oldVersion == 102)
		{
	       	db.execSQL("ALTER TABLE availables ADD altitude INTEGER");
			Logger.log("DB Altered scans");
		}
        else if (oldVersion == 107)
        {
            db.execSQL("ALTER TABLE availables ADD vertaccuracy INTEGER");
            Logger.log("DB Altered scans");
        }
	}
	
	public Scan newScan()
	{ return new Scan(this); }

	public ArrayList getScans()
	{
		// return cached list of scanneds

		try
		{
			if (!DbLock.acquire(LockType.DATABASE)) return new ArrayList();
			
			ArrayList scans = cache;
        	if (scans != null) return (ArrayList)scans.clone();
	     	
	     	Boolean errorDetected = false;

	     	try
        	{
				// As in getPasses, the new list becomes the cache before rows are read, and an
				// empty list is returned if cache has been reset to null by the end.
				scans = new ArrayList();
				cache = scans;
				beginRead("getScans");

   				// get records
   				setCursor(getReadableDb().rawQuery("SELECT id,bssid,ssid," +
   					"latitude,longitude,accuracy,altitude,vertaccuracy,pressure," +
   					"security,rssi,channel,cellid,time FROM availables",
   					null));
   				
   				// parse records
   				if (getCursor() != null)
   				{
   					if (getCursor().moveToFirst())
   					{
   						do
   						{
   							// create item
   							Scan scan = newScan();
   							scan.id = getCursor().getLong(0);
   							scan.bssid = toDisplayText(getCursor().getString(1));
   							scan.ssid = toDisplayText(getCursor().getString(2));
   							// Reverses the write encoding: when fromStoredNumber yields 12345679,
   							// dividing by 1000000.0 gives 12.345679 degrees.
   							scan.latitude = fromStoredNumber(getCursor().getLong(3)) / 1000000.0;
   							scan.longitude = fromStoredNumber(getCursor().getLong(4)) / 1000000.0;
   							scan.accuracy = getCursor().getLong(5);
                            scan.altitude = getCursor().getLong(6);
                            scan.vertAccuracy = getCursor().getLong(7);
                            scan.pressure = getCursor().getFloat(8);
                            scan.security = getCursor().getString(9);
   							scan.rssi = getCursor().getInt(10);
   							scan.channel = getCursor().getInt(11);
   							scan.cellId = getCursor().getString(12);
   							scan.time = getCursor().getLong(13);

   							// save item
   							scans.add(scan);
   						}
   						while (getCursor().moveToNext());
   					}
   					
   					closeCursor();
   				}
        	}
		 	catch (Exception error)
		 	{
		 		// The result of handleError decides whether onDatabaseError is reported, which
		 		// happens only after endRead.
		 		errorDetected = handleError(error);
		 	}
		 	finally
		 	{
				endRead();
		 	}
			
		 	if (errorDetected) AppContext2.getInstance().onDatabaseError(getDisplayName());
		
	     	if (cache == null) return new ArrayList();
			return (ArrayList)scans.clone();
		}
		finally
		{ DbLock.release(LockType.DATABASE); }
    }
    
	/**
	 * Saves a batch in one transaction. With onlyUnique, every bssid in the batch first loses the
	 * rows stored for it during the last hour, so repeated scans of one bssid within an hour keep
	 * only the newest batch.
	 */
	public void addScans(ArrayList scans, Boolean onlyUnique)
	{
		// save scanned
		try
		{
			DbLock.acquire(LockType.DATABASE);
	
     		try
     		{
				beginWrite("addScans");
				
				// use transaction
				getWritableDb().beginTransaction();
				
				// remove rows for the same bssid added within the last hour
				if (onlyUnique)
				{
					// delete existing by bssid
					for (Scan scan : (ArrayList<Scan>)scans)
					{
			            // The bssid is encoded before matching because the column holds stored
			            // text, and COLLATE NOCASE compares that encoded text case-insensitively;
			            // a row whose time equals the cut-off exactly is kept, since the test is
			            // strict.
			            getWritableDb().delete("availables", "bssid=? COLLATE NOCASE and time>" + 
			            	Long.toString(ServerClock.now() / 1000 - 3600),
							new String[] { toStoredText(scan.bssid) });
					}
				}
         		
				// for each
				for (Scan scan : (ArrayList<Scan>)scans)
				{
					// add
					ContentValues values = new ContentValues();
					values.put("bssid", toStoredText(scan.bssid));
					values.put("ssid", toStoredText(scan.ssid));
					// Degrees are scaled to millionths with 0.5 added before conversion to a long:
					// 12.3456789 gives 12345678.9 + 0.5 = 12345679.4.
					values.put("latitude", toStoredNumber(NumberUtil.toLong(scan.latitude * 1E6 + 0.5)));
					values.put("longitude", toStoredNumber(NumberUtil.toLong(scan.longitude * 1E6 + 0.5)));
					values.put("accuracy", scan.accuracy);
					values.put("altitude", scan.altitude);
                    values.put("vertaccuracy", scan.vertAccuracy);
                    values.put("pressure", scan.pressure);
                    values.put("security", scan.security);
					values.put("rssi", scan.rssi);
					values.put("channel", scan.channel);
					values.put("cellid", scan.cellId);
					// Save time from ServerClock, in the same unit that the one-hour window above
					// subtracts 3600 from.
					values.put("time", ServerClock.now() / 1000);
					getWritableDb().insert("availables", null, values);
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

		// Counting goes through getScans after the lock is released, which reloads the table into
		// the cache.
		Logger.log("DB Added scans, count " + NumberUtil.format(getScans().size()));
	}
	
	/**
	 * Empties the table by dropping and recreating it, so the column layout follows the version
	 * check in createTable.
	 */
	public void removeAllScans()
	{
		// remove all scanned
		try
		{
			DbLock.acquire(LockType.DATABASE);
			
     		try
     		{
     			beginWrite("removeScans");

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
	 * Deletes ids one at a time without a transaction; removed sums actual deletions, so an
	 * unknown or repeated id adds 0.
	 */
	public void removeScans(ArrayList scanIds)
	{
		// remove specified scanned
		int removed = 0;
		try
		{
			DbLock.acquire(LockType.DATABASE);
			
			
     		try
     		{
     			beginWrite("removeScans");
     			
     			for (Long scanId : (ArrayList<Long>)scanIds)
     			{
             		// remove
     				removed += getWritableDb().delete("availables", "id=?",
     				   new String[] { NumberUtil.toText(scanId) });
     			}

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
		
		if (removed > 0) Logger.log("DB Removed " + Integer.toString(removed) + " scans");
	}
}
