package com.drasafen.redpocketwifi;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Diagnostic reports that still have to be sent to the server; their text is stored encrypted.
 */
public class DiagnosticTable extends DbTable
{
	/**
	 * Loaded diagnostics, or null when the table must be read again.
	 */
	private ArrayList cache = null;

	public DiagnosticTable(AppContext2 context, DatabaseHelper helper)
	{
		super(context, helper);
	}

	@Override
	public String getDisplayName()
	{ return "Diagnostics"; }

	@Override
	public String getTableName()
	{ return "diagnostics"; }

	/**
	 * text is the only column written through toStoredText.
	 */
	@Override
	public Boolean isSensitiveColumn(String tableName, String columnName)
	{ return columnName.equals("text"); }

	@Override
	public void createTable(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS diagnostics");
		db.execSQL("CREATE TABLE diagnostics(id INTEGER PRIMARY KEY, category TEXT, level INTEGER, text TEXT, time INTEGER)");
		Logger.log("DB Created diagnostics");
		cache = null;
	}

	/**
	 * Reads the table into the cache.
	 */
	public void load()
	{ getDiagnostics(); }

	/**
	 * Returns a shallow copy of the cached diagnostics, oldest first, or an empty list when the
	 * lock cannot be taken.
	 */
	public ArrayList getDiagnostics()
	{
		try
		{
			if (!DbLock.acquire(LockType.DATABASE)) return new ArrayList();

			ArrayList diagnostics = cache;
			if (diagnostics != null) return (ArrayList)diagnostics.clone();

			Boolean errorDetected = false;
			try
			{
				diagnostics = new ArrayList();
				cache = diagnostics;
				beginRead("getDiagnostics");
				setCursor(getReadableDb().rawQuery("SELECT id,category,level,text,time FROM diagnostics ORDER BY id", null));
				if (getCursor() != null)
				{
					if (getCursor().moveToFirst())
					{
						do
						{
							DiagnosticEntry diagnostic = new DiagnosticEntry(this);
							diagnostic.id = getCursor().getLong(0);
							diagnostic.category = getCursor().getString(1);
							diagnostic.level = getCursor().getInt(2);
							diagnostic.text = toDisplayText(getCursor().getString(3));
							diagnostic.timestamp = getCursor().getLong(4);
							diagnostics.add(diagnostic);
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

			if (cache == null) return new ArrayList();
			return (ArrayList)diagnostics.clone();
		}
		finally
		{ DbLock.release(LockType.DATABASE); }
	}

	public void addDiagnostic(String category, Integer level, String text)
	{
		try
		{
			DbLock.acquire(LockType.DATABASE);

			try
			{
				beginWrite("addDiagnostic");
				ContentValues values = new ContentValues();
				values.put("category", category);
				values.put("level", level);
				values.put("text", toStoredText(text));
				values.put("time", ServerClock.now() / 1000);
				getWritableDb().insert("diagnostics", null, values);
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

	public void removeDiagnostic(Long id)
	{
		Integer removed = 0;
		try
		{
			DbLock.acquire(LockType.DATABASE);

			try
			{
				beginWrite("removeDiagnostic");
				removed = getWritableDb().delete("diagnostics", "id=?", new String[] { NumberUtil.toText(id) });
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

		if (removed > 0) Logger.log("DB Removed diagnostic, id " + id);
	}
}
