package com.drasafen.redpocketwifi;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

// posted database
public class PostedDao extends DbTable
{
	/**
	 * Loaded posteds, or null when the table must be read again.
	 */
	private ArrayList cache = null;
	
	public PostedDao(AppContext2 context, DatabaseHelper helper)
	{
		super(context, helper);
	}
	@Override
	public String getDisplayName()
	{ return "Posteds"; }
	
	@Override
	public String getTableName()
	{ return "posteds"; }
	
	/**
	 * name is the only column written through toStoredText.
	 */
	@Override
	public Boolean isSensitiveColumn(String tableName, String columnName)
	{ return columnName.equals("name"); }
	
	@Override
	public void createTable(SQLiteDatabase db)
	{
		// delete existing table if any
		db.execSQL("DROP TABLE IF EXISTS posteds");
			
		// create new table
		db.execSQL("CREATE TABLE posteds(id INTEGER PRIMARY KEY, " +
			"name TEXT, time INTEGER)");
		
		// log status
		Logger.log("DB Created posteds");
		
		// clear cached list
		cache = null;
	}
	
	@Override
	public void upgradeTable(SQLiteDatabase db, int oldVersion)
	{
		// Only an upgrade from exactly version 103 changes this table, and it drops all rows.
		if (oldVersion == 103)
		{
			// use brute force
			createTable(db);
		}
	}
	
	public Posted newPosted()
	{ return new Posted(this); }

	/**
	 * Returns a shallow copy, or an empty list when the lock cannot be taken.
	 */
	public ArrayList getPosteds()
	{
		// return cached list of posteds
		try
		{
			if (!DbLock.acquire(LockType.DATABASE)) return new ArrayList();
			
			ArrayList posteds = cache;
			if (posteds != null) return (ArrayList)posteds.clone();
			
			Boolean errorDetected = false;

			try
			{
				posteds = new ArrayList();
				cache = posteds;
				beginRead("getPosteds");
			
				// get records
				setCursor(getReadableDb().rawQuery("SELECT id,name,time FROM posteds",
					null));
			
				// parse records
				if (getCursor() != null)
				{
					if (getCursor().moveToFirst())
					{
						do
						{
							// create item
							Posted posted = newPosted();
							posted.id = getCursor().getLong(0);
							// Names are stored encoded, so Posted.name holds the decoded text.
							posted.name = toDisplayText(getCursor().getString(1));
							posted.time = getCursor().getLong(2);	
						
							// save item
							posteds.add(posted);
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
			
			if (errorDetected) AppContext2.getInstance().onDatabaseError(getDisplayName());
		
			if (cache == null) return new ArrayList();
			return (ArrayList)posteds.clone();
		}
		finally
		{ DbLock.release(LockType.DATABASE); }
	}

	/**
	 * items holds strings; there is no transaction, so rows written before a failure stay.
	 */
	public void addPosteds(ArrayList items)
	{
		try
		{
			DbLock.acquire(LockType.DATABASE);
			
     		try
     		{
				beginWrite("addPosteds");
				
				// add posted records
				for (String item : (ArrayList<String>)items)
				{
					// Empty strings are skipped; a null item throws and ends the loop.
					if (item.length() > 0)
					{
						// encode name
						item = toStoredText(item);
						
						// remove existing posteds by name
						getWritableDb().delete("posteds", "name=?", new String[] { item });
						
						// add
						ContentValues values = new ContentValues();
						// The delete matches the encoded name, so a name replaces its older row as
						// long as toStoredText maps equal names to equal text; a name repeated in
						// the list is stored once, with the latest time.
						values.put("name", item);
						values.put("time", ServerClock.now() / 1000);
						getWritableDb().insert("posteds", null, values);
					}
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
		
		// Runs after the lock is released and reloads the table.
		Logger.log("DB Added posteds, count " + NumberUtil.format(getPosteds().size()));
	}
}
