/*
 * Stores pending server actions in the SQLite table "actions" and keeps the loaded rows in memory.
 * Every read and write holds the DATABASE lock from DbLock. getActions fills the cache once and
 * hands out copies; saveAll and removeAction clear the cache so that the next read goes back to
 * the table. ActionHandler queues actions through saveAll and runs them through getActions and
 * removeAction.
 */
package com.drasafen.redpocketwifi;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Server actions waiting to run, one row per action keyed by the server's oid.
 */
public class ActionTable extends DbTable
{
	/**
	 * Loaded actions, or null when the table must be read again.
	 */
	private ArrayList cache = null;

	public ActionTable(AppContext2 context, DatabaseHelper helper)
	{
		super(context, helper);
	}

	@Override
	public String getDisplayName()
	{ return "Actions"; }

	@Override
	public String getTableName()
	{ return "actions"; }

	@Override
	public Boolean isSensitiveColumn(String tableName, String columnName)
	{ return false; }

	@Override
	public void createTable(SQLiteDatabase db)
	{
		// Creating the table drops any existing rows, and clearing the cache keeps stale actions
		// from being handed out.
		db.execSQL("DROP TABLE IF EXISTS actions");
		// timestamp is the due time in milliseconds, as ActionMessage holds it
		db.execSQL("CREATE TABLE actions(id INTEGER PRIMARY KEY, action TEXT, json TEXT, timestamp INTEGER)");
		Logger.log("DB Created actions");
		cache = null;
	}

	public ActionMessage newAction()
	{ return new ActionMessage(this); }

	/**
	 * Reads the table into the cache.
	 */
	public void load()
	{ getActions(); }

	/**
	 * Returns a shallow copy of the cached actions, earliest due first, or an empty list when the
	 * lock cannot be taken.
	 */
	public ArrayList getActions()
	{
		try
		{
			// If the lock cannot be taken, the caller gets an empty list and the table is not
			// read.
			if (!DbLock.acquire(LockType.DATABASE)) return new ArrayList();

			ArrayList actions = cache;
			// The copy is shallow. Callers may reorder or shorten their list without touching the
			// cache, but they share the ActionMessage objects.
			if (actions != null) return (ArrayList)actions.clone();

			Boolean errorDetected = false;
			try
			{
				actions = new ArrayList();
				// The cache points to the new list before the read, so rows added below land in
				// the cache directly.
				cache = actions;
				beginRead("getActions");
				// Ordering by timestamp puts the earliest due action first.
				setCursor(getReadableDb().rawQuery("SELECT id,action,json,timestamp FROM actions ORDER BY timestamp", null));
				if (getCursor() != null)
				{
					if (getCursor().moveToFirst())
					{
						do
						{
							ActionMessage action = newAction();
							action.id = getCursor().getLong(0);
							action.action = getCursor().getString(1);
							action.json = getCursor().getString(2);
							action.timestamp = getCursor().getLong(3);
							actions.add(action);
						}
						while (getCursor().moveToNext());
					}
					// An empty result still reaches closeCursor; only a null cursor skips it.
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

			if (cache == null) return new ArrayList();
			return (ArrayList)actions.clone();
		}
		finally
		{ DbLock.release(LockType.DATABASE); }
	}

	public void saveAction(ActionMessage action)
	{
		ArrayList actions = new ArrayList();
		actions.add(action);
		saveAll(actions);
	}

	/**
	 * Stores the actions in one transaction; an action whose id is already stored replaces that
	 * row, and an action with id 0 gets the id the table assigns.
	 */
	public void saveAll(ArrayList actions)
	{
		try
		{
			DbLock.acquire(LockType.DATABASE);

			try
			{
				beginWrite("saveActions");
				getWritableDb().beginTransaction();
				for (ActionMessage action : (ArrayList<ActionMessage>)actions)
				{
					ContentValues values = new ContentValues();
					// Leaving out a zero id lets SQLite assign a new row id instead of replacing
					// row 0.
					if (action.id != 0L) values.put("id", action.id);
					values.put("action", action.action);
					values.put("json", action.json);
					values.put("timestamp", action.timestamp);
					// replace deletes any row that has the same id and then inserts, so saving an
					// already stored action overwrites it rather than adding a second row.
					Long rowId = getWritableDb().replace("actions", null, values);
					// The assigned row id is written back, so the caller can later remove the
					// action by id.
					if (action.id == 0L) action.id = rowId;
				}
				// If any row fails, this line is never reached, and endTransaction below rolls
				// back the whole batch.
				getWritableDb().setTransactionSuccessful();
			}
			catch (Exception error)
			{
				handleError(error);
			}
			finally
			{
				try { if (getWritableDb() != null && getWritableDb().inTransaction()) getWritableDb().endTransaction(); }
				catch (Exception endError) {}
				// The cache is cleared even after a failed write, so the next getActions reads
				// whatever the table really holds.
				cache = null;
				endWrite();
			}
		}
		finally
		{ DbLock.release(LockType.DATABASE); }

		Logger.log("DB Saved actions, count " + NumberUtil.format(actions.size()));
	}

	public void removeAction(Long id)
	{
		Integer removed = 0;
		try
		{
			DbLock.acquire(LockType.DATABASE);

			try
			{
				beginWrite("removeAction");
				// Only the row with this exact id is deleted; removed stays 0 when no row matched
				// or the delete failed, and then nothing is logged.
				removed = getWritableDb().delete("actions", "id=?", new String[] { NumberUtil.toText(id) });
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

		if (removed > 0) Logger.log("DB Removed action, id " + id);
	}
}
