package com.drasafen.redpocketwifi;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

/**
 * Base of every table: holds the app and the DatabaseHelper, and passes sessions, the shared
 * cursor, error handling and the stored text and number encodings through to the helper.
 */
public abstract class DbTable
{
	final AppContext2 appContext;
	final DatabaseHelper helper;

	public DbTable(AppContext2 appContext, DatabaseHelper helper)
	{
		this.appContext = appContext;
		this.helper = helper;
	}

	public abstract String getDisplayName();

	public abstract String getTableName();

	public abstract Boolean isSensitiveColumn(String tableName, String columnName);

	public abstract void createTable(SQLiteDatabase db);

	/**
	 * Tables without upgrade steps of their own are created when the upgraded database lacks them.
	 */
	public void upgradeTable(SQLiteDatabase db, int oldVersion)
	{
		if (DatabaseUtils.queryNumEntries(db, "sqlite_master", "type='table' AND name=?", new String[] { getTableName() }) == 0)
			createTable(db);
	}

	/**
	 * Closes a cursor the table left open.
	 */
	public void flush()
	{ closeCursor(); }

	public Integer getVersion()
	{ return helper.getDatabaseVersion(); }

	public void beginRead(String caller)
	{ helper.openSession(caller); }

	public void endRead()
	{ helper.endSession(); }

	public void beginWrite(String caller)
	{ helper.openSession(caller); }

	public void endWrite()
	{ helper.endSession(); }

	public SQLiteDatabase getReadableDb()
	{ return helper.getReadableDb(); }

	public SQLiteDatabase getWritableDb()
	{ return helper.getWritableDb(); }

	public void setCursor(Cursor cursor)
	{ helper.setCursor(cursor); }

	public Cursor getCursor()
	{ return helper.getCursor(); }

	public void closeCursor()
	{ helper.closeCursor(); }

	/**
	 * The helper logs the error and closes the connection; true only for an error worth a retry.
	 */
	public Boolean handleError(Throwable error)
	{ return helper.handleException(error); }

	public String toStoredText(String text)
	{ return helper.encryptString(text); }

	public String toDisplayText(String text)
	{ return helper.decryptString(text); }

	public Long toStoredNumber(Long number)
	{ return helper.encodeTicks(number); }

	public Long fromStoredNumber(Long number)
	{ return helper.decodeTicks(number); }
}
