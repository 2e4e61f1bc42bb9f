package com.drasafen.redpocketwifi;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Cell records waiting to be uploaded. The cell id is stored encrypted, the coordinates encoded in
 * millionths of a degree, and the cdma, gsm and lte details as JSON text.
 */
public class CellTable extends DbTable
{
	/**
	 * Loaded records, or null when the table must be read again.
	 */
	private ArrayList cache = null;

	public CellTable(AppContext2 context, DatabaseHelper helper)
	{
		super(context, helper);
	}

	@Override
	public String getDisplayName()
	{ return "Cells"; }

	@Override
	public String getTableName()
	{ return "cells"; }

	/**
	 * These are the columns written through toStoredText or toStoredNumber.
	 */
	@Override
	public Boolean isSensitiveColumn(String tableName, String columnName)
	{ return columnName.equals("cellid") || columnName.equals("latitude") || columnName.equals("longitude"); }

	@Override
	public void createTable(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS cells");
		db.execSQL("CREATE TABLE cells(id INTEGER PRIMARY KEY, cellid TEXT, operator TEXT, networktype INTEGER, " +
			"encoding TEXT, latitude INTEGER, longitude INTEGER, accuracy INTEGER, rssi INTEGER, " +
			"cdma TEXT, gsm TEXT, lte TEXT, time INTEGER)");
		Logger.log("DB Created cells");
		cache = null;
	}

	public CdmaCellInfo newCdmaInfo()
	{ return new CdmaCellInfo(); }

	public GsmCellInfo newGsmInfo()
	{ return new GsmCellInfo(); }

	public LteCellInfo newLteInfo()
	{ return new LteCellInfo(); }

	/**
	 * Returns a shallow copy of the cached records, oldest first, or an empty list when the lock
	 * cannot be taken.
	 */
	public ArrayList getPending()
	{
		try
		{
			if (!DbLock.acquire(LockType.DATABASE)) return new ArrayList();

			ArrayList cells = cache;
			if (cells != null) return (ArrayList)cells.clone();

			Boolean errorDetected = false;
			try
			{
				cells = new ArrayList();
				cache = cells;
				beginRead("getCells");
				setCursor(getReadableDb().rawQuery("SELECT id,cellid,operator,networktype,encoding," +
					"latitude,longitude,accuracy,rssi,cdma,gsm,lte,time FROM cells ORDER BY id", null));
				if (getCursor() != null)
				{
					if (getCursor().moveToFirst())
					{
						do
						{
							CellRecord cell = new CellRecord(this);
							cell.id = getCursor().getLong(0);
							cell.cellId = toDisplayText(getCursor().getString(1));
							cell.operator = getCursor().getString(2);
							cell.networkType = getCursor().getInt(3);
							cell.encoding = getCursor().getString(4);
							cell.latitude = fromStoredNumber(getCursor().getLong(5)) / 1000000.0;
							cell.longitude = fromStoredNumber(getCursor().getLong(6)) / 1000000.0;
							cell.accuracy = getCursor().getLong(7);
							cell.rssi = getCursor().getInt(8);
							cell.cdma = fromJson(getCursor().getString(9), newCdmaInfo());
							cell.gsm = fromJson(getCursor().getString(10), newGsmInfo());
							cell.lte = fromJson(getCursor().getString(11), newLteInfo());
							cell.time = getCursor().getLong(12);
							cells.add(cell);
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
			return (ArrayList)cells.clone();
		}
		finally
		{ DbLock.release(LockType.DATABASE); }
	}

	/**
	 * Adds one record; with onlyUnique, rows of the same cell id queued within the last hour are
	 * removed first, in the same transaction.
	 */
	public void queueCell(String cellId, String operator, Integer networkType, String encoding, Double latitude, Double longitude,
		Long accuracy, Integer rssi, CdmaCellInfo cdma, GsmCellInfo gsm, LteCellInfo lte, Boolean onlyUnique)
	{
		try
		{
			DbLock.acquire(LockType.DATABASE);

			try
			{
				beginWrite("queueCell");
				getWritableDb().beginTransaction();
				if (onlyUnique)
				{
					// time is in seconds, so the cutoff is one hour ago
					getWritableDb().delete("cells", "cellid=? AND time>?",
						new String[] { toStoredText(cellId), NumberUtil.toText(ServerClock.now() / 1000 - 3600) });
				}
				ContentValues values = new ContentValues();
				values.put("cellid", toStoredText(cellId));
				values.put("operator", operator);
				values.put("networktype", networkType);
				values.put("encoding", encoding);
				values.put("latitude", toStoredNumber(NumberUtil.toLong(latitude * 1E6 + 0.5)));
				values.put("longitude", toStoredNumber(NumberUtil.toLong(longitude * 1E6 + 0.5)));
				values.put("accuracy", accuracy);
				values.put("rssi", rssi);
				values.put("cdma", toJson(cdma));
				values.put("gsm", toJson(gsm));
				values.put("lte", toJson(lte));
				values.put("time", ServerClock.now() / 1000);
				getWritableDb().insert("cells", null, values);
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
				cache = null;
				endWrite();
			}
		}
		finally
		{ DbLock.release(LockType.DATABASE); }

		Logger.log("DB Queued cell, count " + NumberUtil.format(getPending().size()));
	}

	/**
	 * Deletes each id separately with no transaction.
	 */
	public void removeCells(ArrayList<Long> ids)
	{
		int removed = 0;
		try
		{
			DbLock.acquire(LockType.DATABASE);

			try
			{
				beginWrite("removeCells");
				for (Long id : ids)
					removed += getWritableDb().delete("cells", "id=?", new String[] { NumberUtil.toText(id) });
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

		if (removed > 0) Logger.log("DB Removed " + Integer.toString(removed) + " cells");
	}

	/**
	 * Drops and recreates the table.
	 */
	public void clear()
	{
		try
		{
			DbLock.acquire(LockType.DATABASE);

			try
			{
				beginWrite("clearCells");
				createTable(getWritableDb());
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
	 * The public fields of a cell info as JSON text; null stays null, and so does a null field.
	 */
	private String toJson(Object info) throws Exception
	{
		if (info == null) return null;
		JSONObject json = new JSONObject();
		for (Field field : info.getClass().getFields())
			json.put(field.getName(), field.get(info));
		return json.toString();
	}

	/**
	 * Fills the public String, Long and Integer fields of info from toJson's text; null text gives
	 * null.
	 */
	private <T> T fromJson(String text, T info) throws Exception
	{
		if (text == null) return null;
		JSONObject json = new JSONObject(text);
		for (Field field : info.getClass().getFields())
		{
			if (!json.has(field.getName())) continue;
			if (field.getType() == Long.class) field.set(info, json.getLong(field.getName()));
			else if (field.getType() == Integer.class) field.set(info, json.getInt(field.getName()));
			else field.set(info, json.getString(field.getName()));
		}
		return info;
	}
}
