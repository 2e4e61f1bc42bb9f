/*
 * Keeps messages in the messages table behind the same lock-and-cache pattern as the other tables.
 * getMessages fills cachedMessages and returns clones of it. addMessage, markMessageRead and
 * removeMessages each clear the cache after writing, so the next read reloads. Each public method
 * holds DbLock DATABASE around a beginRead/endRead or beginWrite/endWrite pair. A failed read
 * whose handleError returns true triggers the app's onDatabaseError after the read ends.
 */
package com.drasafen.redpocketwifi;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class MessagesTable
	extends DbTable
{
	public MessagesTable(AppContext2 appContext, DatabaseHelper dbHelper)
	{
		super(appContext, dbHelper);
	}
	@Override
	public String getDisplayName()
	{
		return "Messages";
	}
	@Override
	public String getTableName()
	{
		return "messages";
	}
	@Override
	public Boolean isSensitiveColumn(String tableName, String columnName)
	{
		// No column is reported as sensitive, including name and email.
		return false;
	}

	@Override
	public void createTable(SQLiteDatabase db)
	{
		// Create messages
		db.execSQL("DROP TABLE IF EXISTS messages");
		// unread is stored as 1 or 0, and time is ServerClock.now() divided by 1000.
		db.execSQL("CREATE TABLE messages(id INTEGER PRIMARY KEY, name TEXT, email TEXT, subject TEXT, message TEXT, link TEXT, unread INTEGER, time INTEGER)");
		Logger.log("DB Created messages");
		// Dropping the table empties it, so the cached list would be stale.
		cachedMessages = null;
	}

	/**
	 * Every old version leaves the messages table as it is.
	 */
	@Override
	public void upgradeTable(SQLiteDatabase db, int oldVersion)
	{
	}

	public Message newMessage()
	{
		return new Message(this);
	}

	private ArrayList cachedMessages = null; // Cache invalidated on changes to DB

	/**
	 * Returns an empty list when the lock cannot be taken. Otherwise it returns a copy of the
	 * cache, loaded oldest first by time. The list is cached before rows are read; a load that fails
	 * part way clears the cache again.
	 */
	public ArrayList getMessages()
	{
		try
		{
			if (!DbLock.acquire(LockType.DATABASE))
			{
				return new ArrayList();
			}

			ArrayList messages = cachedMessages;
			if (messages != null)
			{
				return (ArrayList)messages.clone();
			}

			// Set from handleError so the error is reported only after endRead.
			Boolean wasLocked = false;
			try
			{
				messages = new ArrayList();
				cachedMessages = messages;
				beginRead("getMessages");
				setCursor(getReadableDb().rawQuery("SELECT id,name,email,subject,message,link,unread,time FROM messages ORDER BY time ASC", null));
				if (getCursor() != null)
				{
					if (getCursor().moveToFirst())
					{
						do
						{
							Message message = newMessage();
							message.id = getCursor().getLong(0);
							message.name = getCursor().getString(1);
							message.email = getCursor().getString(2);
							message.subject = getCursor().getString(3);
							message.message = getCursor().getString(4);
							message.link = getCursor().getString(5);
							// Only exactly 1 reads as unread; any other stored value counts as
							// read.
							message.unread = getCursor().getInt(6) == 1;
							message.time = getCursor().getLong(7);
							messages.add(message);
						}
						while (getCursor().moveToNext());
					}
					closeCursor();
				}
			}
			catch (Exception ex)
			{
				// Dropping the partial cache makes the return below give an empty list, and the
				// next call retries.
				cachedMessages = null;
				wasLocked = handleError(ex);
			}
			finally
			{
				endRead();
			}
			if (wasLocked)
			{
				AppContext2.getInstance().onDatabaseError(getDisplayName());
			}

			return cachedMessages == null ? new ArrayList() : (ArrayList)messages.clone();
		}
		finally
		{
			DbLock.release(LockType.DATABASE);
		}
	}
	public void addMessage(String name, String email, String subject, String message, String link, Boolean unread)
	{
		try
		{
			DbLock.acquire(LockType.DATABASE);
			
			try
			{
				beginWrite("addMessage");
				ContentValues cv = new ContentValues();
				cv.put("name", name);
				cv.put("email", email);
				cv.put("subject", subject);
				cv.put("message", message);
				cv.put("link", link);
				// Maps true to 1 and false to 0, matching the == 1 test in getMessages.
				cv.put("unread", unread ? 1 : 0);
				cv.put("time", ServerClock.now() / 1000);
				getWritableDb().insert("messages", null, cv);
				// Cleared only after a successful insert, so a failed insert keeps the old cache.
				cachedMessages = null;
			}
			catch (Exception ex)
			{
				handleError(ex);
			}
			finally
			{
				endWrite();
			}
		}
		finally
		{
			DbLock.release(LockType.DATABASE);
		}
		// Calling getMessages after the lock is released reloads the cache just to count the rows.
		Logger.log("DB Added message, count " + NumberUtil.format(getMessages().size()));
	}
	public void markMessageRead(Long id)
	{
		try
		{
			DbLock.acquire(LockType.DATABASE);
			
			try
			{
				beginWrite("markMessageRead");
				ContentValues cv = new ContentValues();
				cv.put("unread", 0);
				// An id with no row updates nothing and throws nothing.
				getWritableDb().update("messages", cv, "id=?", new String[] { NumberUtil.toText(id) });
				cachedMessages = null;
			}
			catch (Exception ex)
			{
				handleError(ex);
			}
			finally
			{
				endWrite();
			}
		}
		finally
		{
			DbLock.release(LockType.DATABASE);
		}
		// Logged after the lock is released, even if no row matched or the update threw.
		Logger.log("DB Marked message read, id " + id);
	}
	public void removeMessages()
	{
		try
		{
			DbLock.acquire(LockType.DATABASE);
			
			try
			{
				beginWrite("removeMessages");
				// Drops and recreates the table, removing every message; createTable also clears
				// the cache.
				createTable(getWritableDb());
				cachedMessages = null;
			}
			catch (Exception ex)
			{
				handleError(ex);
			}
			finally
			{
				endWrite();
			}
		}
		finally
		{
			DbLock.release(LockType.DATABASE);
		}
	}
}
