package com.drasafen.redpocketwifi;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Feedbacks the user wrote that still have to be sent to the server.
 */
public class FeedbackTable extends DbTable
{
	/**
	 * Loaded feedbacks, or null when the table must be read again.
	 */
	private ArrayList cache = null;

	public FeedbackTable(AppContext2 context, DatabaseHelper helper)
	{
		super(context, helper);
	}

	@Override
	public String getDisplayName()
	{ return "Feedbacks"; }

	@Override
	public String getTableName()
	{ return "feedbacks"; }

	@Override
	public Boolean isSensitiveColumn(String tableName, String columnName)
	{ return false; }

	@Override
	public void createTable(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS feedbacks");
		db.execSQL("CREATE TABLE feedbacks(id INTEGER PRIMARY KEY, name TEXT, email TEXT, subject TEXT, message TEXT, time INTEGER)");
		Logger.log("DB Created feedbacks");
		cache = null;
	}

	/**
	 * Returns a shallow copy of the cached feedbacks, oldest first, or an empty list when the lock
	 * cannot be taken.
	 */
	public ArrayList getFeedbacks()
	{
		try
		{
			if (!DbLock.acquire(LockType.DATABASE)) return new ArrayList();

			ArrayList feedbacks = cache;
			if (feedbacks != null) return (ArrayList)feedbacks.clone();

			Boolean errorDetected = false;
			try
			{
				feedbacks = new ArrayList();
				cache = feedbacks;
				beginRead("getFeedbacks");
				setCursor(getReadableDb().rawQuery("SELECT id,name,email,subject,message,time FROM feedbacks ORDER BY id", null));
				if (getCursor() != null)
				{
					if (getCursor().moveToFirst())
					{
						do
						{
							FeedbackEntry feedback = new FeedbackEntry(this);
							feedback.id = getCursor().getLong(0);
							feedback.name = getCursor().getString(1);
							feedback.email = getCursor().getString(2);
							feedback.subject = getCursor().getString(3);
							feedback.message = getCursor().getString(4);
							feedback.timestamp = getCursor().getLong(5);
							feedbacks.add(feedback);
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
			return (ArrayList)feedbacks.clone();
		}
		finally
		{ DbLock.release(LockType.DATABASE); }
	}

	public void removeFeedback(Long id)
	{
		Integer removed = 0;
		try
		{
			DbLock.acquire(LockType.DATABASE);

			try
			{
				beginWrite("removeFeedback");
				removed = getWritableDb().delete("feedbacks", "id=?", new String[] { NumberUtil.toText(id) });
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

		if (removed > 0) Logger.log("DB Removed feedback, id " + id);
	}

	/**
	 * Drops and recreates the table.
	 */
	public void removeAllFeedbacks()
	{
		try
		{
			DbLock.acquire(LockType.DATABASE);

			try
			{
				beginWrite("removeFeedbacks");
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
}
