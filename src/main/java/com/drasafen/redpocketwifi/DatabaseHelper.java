/*
 * Owns the app's SQLite database "BxDatabase": it builds a fixed set of table objects, creates or
 * upgrades them when Android opens the file, and gives them one shared connection through
 * openSession and endSession. Connection state (writableDb, readableDb, cursor, caller names, open
 * time) is static, so every instance shares one connection and one tracked cursor. A connection is
 * reused across sessions until it is older than maxOpenMillis or a session ends while the app is
 * in the background, and handleException closes it after a failure, possibly rebuilding tables or
 * ending the process. Text values are encrypted and tick values scrambled when rows are migrated,
 * and most schema and row work runs under DbLock DATABASE.
 */
package com.drasafen.redpocketwifi;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Read only by getDatabaseVersion; a positive value replaces the default 108.
     */
    private static Integer version = 0;
    /**
     * Name passed to the open session, empty when none is open; previousCaller keeps the one
     * before for log lines such as the "database is locked" case.
     */
    private static String currentCaller = "";
    private static String previousCaller = "";
    /**
     * ServerClock.now() when the shared connection was opened, 0 while it is closed; openSession
     * closes connections older than maxOpenMillis.
     */
    private static Long openedTicks = 0L;
    private static Long maxOpenMillis = 300000L;
    private static SQLiteDatabase readableDb = null;
    private static SQLiteDatabase writableDb = null;
    /**
     * The one cursor tracked for all sessions; openSession, endSession, releaseDatabase and
     * handleException close it if a caller left it open.
     */
    private static Cursor cursor = null;
    /**
     * Server time offset seen at the last clock check in openSession, used to notice clock
     * changes.
     */
    private static Long lastClockTicks = 0L;
    AppContext2 app = null;
    /**
     * Bound to the main looper, so errorRetryTask runs there and not inside the database open
     * callbacks.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Errors caught in onCreate and onUpgrade, reported and then dropped by DbErrorRetryTask.
     */
    ArrayList<Throwable> pendingErrors = new ArrayList<>();
    /**
     * Becomes true only after the stored key decrypts; until then each encrypt or decrypt call
     * tries the load again.
     */
    private Boolean keyLoaded = false;
    private String key = "";
    /**
     * Constants shared by encodeTicks and decodeTicks; values already stored decode correctly only
     * while these stay the same.
     */
    private Long encodeAddend = 180000000L;
    private Long encodeFactor = 56L;
    private Long encodeXorMask = 73527916482L;
    /**
     * When this helper last set the reset mark; handleException ends the process only once
     * resetCooldownMillis has passed since it.
     */
    private Long lastResetTicks = 0L;
    private Long resetCooldownMillis = 600000L;
    /**
     * Minimum gap between automatic recreateDatabase runs.
     */
    private Long recreateIntervalMillis = 86400000L;
    /**
     * Null until initTables runs; the table fields below point to the same objects as the map
     * values.
     */
    private LinkedHashMap<String, DbTable> tables = null;
    private CellTable cellTable = null;
    private ActionTable actionTable = null;
    private FeedbackTable feedbackTable = null;
    private FrequentsTable frequentsTable = null;
    private MessagesTable messagesTable = null;
    private PassDao passesTable = null;
    private PostedDao postedsTable = null;
    private ConfigTable configTable = null;
    private ScanDao scansTable = null;
    private TraderTable traderTable = null;
    private DiagnosticTable diagnosticTable = null;
    private Runnable errorRetryTask = new DbErrorRetryTask(this);

    public DatabaseHelper(AppContext2 _app) {
        // Version 108 makes Android call onCreate or onUpgrade the first time getWritableDatabase
        // opens a file that is at another version.
        super(AppContext2.getContext(), "BxDatabase", null, 108);
        app = _app;
        // Sets now as the last reset, so handleException cannot end the process until
        // resetCooldownMillis after this helper is built.
        lastResetTicks = ServerClock.now();
        app.getSettings().setLong("ResetDatabaseTicks", lastResetTicks);
        app.getSettings().save();
        initTables();
        // Only these two tables are loaded up front; a load failure does not stop construction.
        try {
            actionTable.load();
            diagnosticTable.load();
        } catch (Exception e) {
        }
    }

    public Integer getDatabaseVersion() {
        // Falls back to 108, the version given to SQLiteOpenHelper, while version is not positive.
        return version > 0 ? version : 108;
    }

    /**
     * Builds the table objects once; later calls do nothing. A LinkedHashMap keeps insertion
     * order, so create, upgrade and flush always visit tables in this order. Keys are getTableName(),
     * so two tables with the same name would leave only the later one in the map.
     */
    public void initTables() {
        try {
            DbLock.acquire(LockType.DATABASE);
            if (tables == null) {
                Logger.log("DB Initialize database");
                tables = new LinkedHashMap<>();
                cellTable = new CellTable(app, this);
                tables.put(cellTable.getTableName(), cellTable);
                actionTable = new ActionTable(app, this);
                tables.put(actionTable.getTableName(), actionTable);
                feedbackTable = new FeedbackTable(app, this);
                tables.put(feedbackTable.getTableName(), feedbackTable);
                frequentsTable = new FrequentsTable(app, this);
                tables.put(frequentsTable.getTableName(), frequentsTable);
                messagesTable = new MessagesTable(app, this);
                tables.put(messagesTable.getTableName(), messagesTable);
                passesTable = new PassDao(app, this);
                tables.put(passesTable.getTableName(), passesTable);
                postedsTable = new PostedDao(app, this);
                tables.put(postedsTable.getTableName(), postedsTable);
                configTable = new ConfigTable(app, this);
                tables.put(configTable.getTableName(), configTable);
                scansTable = new ScanDao(app, this);
                tables.put(scansTable.getTableName(), scansTable);
                traderTable = new TraderTable(app, this);
                tables.put(traderTable.getTableName(), traderTable);
                diagnosticTable = new DiagnosticTable(app, this);
                tables.put(diagnosticTable.getTableName(), diagnosticTable);
            }
        } finally {
            DbLock.release(LockType.DATABASE);
        }
    }

    /**
     * Re-runs createTable() on every table whose name matches, ignoring case. An unknown name touches
     * nothing.
     */
    public void recreateTable(String _tableName) {
        try {
            DbLock.acquire(LockType.DATABASE);
            try {
                Logger.log("DB Database recreate: " + _tableName);
                // openSession makes writableDb non-null before createTable uses it; errors go to
                // handleException, which may close the connection, and endSession still runs.
                openSession("recreate");
                for (DbTable _table : tables.values()) {
                    if (_table.getTableName().equalsIgnoreCase(_tableName))
                        _table.createTable(writableDb);
                }
            } catch (Exception _exception) {
                handleException(_exception);
            } finally {
                endSession();
            }
        } finally {
            DbLock.release(LockType.DATABASE);
        }
    }

    public void recreateDatabase(Boolean _force) {
        Long _recreateTimestampTicks = Long.valueOf(app.getSettings().getLong("RecreateDatabaseTicks", 0L));
        // With no stored mark the default 0 is older than now minus recreateIntervalMillis, so the
        // first call runs; after that it runs at most once per interval unless _force is true.
        if (_recreateTimestampTicks < ServerClock.now() - recreateIntervalMillis || _force) {
            // The mark is saved before the rebuild, so a failing rebuild isn't tried again until
            // the interval passes; this also limits how often the "no such table" case in
            // handleException can call back here.
            app.getSettings().setLong("RecreateDatabaseTicks", ServerClock.now());
            app.getSettings().save();
            try {
                DbLock.acquire(LockType.DATABASE);
                try {
                    Logger.log("DB Database recreate");
                    openSession("recreate");
                    // createTable runs on every table in map order; an exception is swallowed and
                    // ends the loop early, while endSession still runs.
                    for (DbTable _table : tables.values())
                        _table.createTable(writableDb);
                } catch (Exception e) {
                } finally {
                    endSession();
                }
            } finally {
                DbLock.release(LockType.DATABASE);
            }
        }
    }

    /**
     * Ends whatever session is open, whoever opened it: closes a leftover cursor, clears the
     * caller name and closes the shared connection so the next openSession opens a new one. The
     * cursor step has its own try, so a failure there doesn't keep the connection open.
     */
    public void releaseDatabase() {
        try {
            DbLock.acquire(LockType.DATABASE);
            try {
                if (cursor != null) {
                    Logger.log("DB Database cursor left open by " + currentCaller + " when disposing");
                    closeCursor();
                }
            } catch (Exception _exception) {
                Logger.error(_exception);
            }
            try {
                if (currentCaller.length() > 0)
                    Logger.log("DB Database left open by " + currentCaller + " when disposing");
                previousCaller = currentCaller;
                currentCaller = "";
                if (writableDb != null) {
                    Logger.log("DB Close database by dispose");
                    writableDb.close();
                    writableDb = null;
                    readableDb = null;
                    openedTicks = 0L;
                }
            } catch (Exception _exception) {
                Logger.error(_exception);
            }
        } finally {
            DbLock.release(LockType.DATABASE);
        }
    }

    public void loadEncryptionKey() {
        try {
            // The current key is the fallback when none is stored; if decryption throws, key and
            // keyLoaded keep their old values.
            key = Crypto.decrypt(app.getSettings().getString("DatabaseKey", key));
            keyLoaded = true;
            // Also reloads the reset mark, which the constructor saved under this setting.
            lastResetTicks = app.getSettings().getLong("ResetDatabaseTicks", lastResetTicks);
        } catch (Exception _exception) {
        }
    }

    public String getEncryptionKey() {
        // Loads lazily; a failed load leaves keyLoaded false so the next call tries again.
        if (!keyLoaded) {
            try {
                key = Crypto.decrypt(app.getSettings().getString("DatabaseKey", key));
                keyLoaded = true;
            } catch (Exception e) {
            }
        }
        return key;
    }

    public String encryptString(String _value) {
        // length() runs before the try, so _value must not be null; an empty string comes back
        // unchanged.
        int _length = _value.length();
        try {
            if (_length > 0) {
                if (!keyLoaded) {
                    try {
                        key = Crypto.decrypt(app.getSettings().getString("DatabaseKey", key));
                        keyLoaded = true;
                    } catch (Exception e) {
                    }
                }
                // An empty key selects the single-argument Crypto.encrypt, otherwise the loaded
                // key is used; on an exception the input is returned as given.
                _value = key.length() == 0 ? Crypto.encrypt(_value) : Crypto.encrypt(getEncryptionKey(), _value);
            }
        } catch (Exception _exception) {
            Logger.error("DB String = \"" + _value + "\"", _exception);
        }
        return _value;
    }

    public String decryptString(String _value) {
        // Same rules as encryptString: _value must not be null and an empty string is returned as
        // is.
        int _length = _value.length();
        try {
            if (_length > 0) {
                if (!keyLoaded) {
                    try {
                        key = Crypto.decrypt(app.getSettings().getString("DatabaseKey", key));
                        keyLoaded = true;
                    } catch (Exception e) {
                    }
                }
                _value = key.length() == 0 ? Crypto.decrypt(_value) : Crypto.decrypt(getEncryptionKey(), _value);
            }
        } catch (Exception _exception) {
            Logger.error("DB String = \"" + _value + "\"", _exception, false);
            // A value that can't be decrypted reads back as an empty string.
            _value = "";
        }
        return _value;
    }

    // Reversible scrambling of tick values stored in the database
    public Long encodeTicks(Long _ticks) {
        return ((_ticks + this.encodeAddend) * this.encodeFactor) ^ this.encodeXorMask;
    }

    public Long decodeTicks(Long _ticks) {
        // Undoes encodeTicks step by step: XOR with the same mask restores the product, which is a
        // multiple of encodeFactor so the division is exact, then the addend is subtracted.
        return ((_ticks ^ this.encodeXorMask) / this.encodeFactor) - this.encodeAddend;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Used both for fresh installs and as the fallback from onUpgrade; createTable() runs on every
        // table. Errors are queued and reported later on the main thread instead of failing the
        // open.
        try {
            initTables();

            for (DbTable _table : tables.values())
                _table.createTable(db);

        } catch (Throwable _throwable) {
            pendingErrors.add(_throwable);
        }
        // A delay of 0 still defers the report until the main looper reaches it.
        if (pendingErrors.size() > 0)
            handler.postDelayed(errorRetryTask, 0);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            DbLock.acquire(LockType.DATABASE);
            initTables();
            // _oldVersion goes up one step at a time and each pass asks every table to upgrade
            // from it; from 105 to 108 it runs steps 105, 106 and 107 and logs 106, 107 and 108.
            int _oldVersion = oldVersion;
            // Versions older than 86 are not upgraded step by step but created anew
            if (_oldVersion >= 86) {
                while (_oldVersion < newVersion) {
                    try {
                        for (DbTable _table : tables.values())
                            _table.upgradeTable(db, _oldVersion);
                        // The key is cleared only after all tables have run step 96, so their
                        // upgrade work in that step still sees the old key; later calls then use
                        // the single-argument Crypto methods.
                        if (_oldVersion == 96) {
                            Logger.log("DB Reset database key");
                            app.getSettings().setString("DatabaseKey", "");
                            app.getSettings().save();
                            key = "";
                            keyLoaded = true;
                        }
                        Logger.log("DB Upgraded database to " + NumberUtil.format(_oldVersion + 1));
                    } catch (Throwable _throwable) {
                        // A failing step abandons the remaining steps: the error is queued and
                        // every table is created again through onCreate.
                        pendingErrors.add(_throwable);
                        handler.postDelayed(errorRetryTask, 0);
                        onCreate(db);
                        Logger.log("DB Created database to " + NumberUtil.format(newVersion));
                        return;
                    }
                    _oldVersion++;

                }
            }
            // True only when the step loop was skipped for versions under 86; a finished loop
            // leaves _oldVersion equal to newVersion.
            if (_oldVersion < newVersion) {
                try {
                    onCreate(db);
                    Logger.log("DB Created database to " + NumberUtil.format(newVersion));
                } catch (Throwable _throwable) {
                    // If onCreate throws anyway, the error is queued and onCreate is tried once
                    // more.
                    pendingErrors.add(_throwable);
                    handler.postDelayed(errorRetryTask, 0);
                    onCreate(db);
                    Logger.log("DB Created database to " + NumberUtil.format(newVersion));
                }
            }
        } finally {
            DbLock.release(LockType.DATABASE);
        }
    }

    public void flushTables() {
        // Needs initTables to have run; tables are flushed in insertion order.
        for (DbTable table : tables.values())
            table.flush();
    }

    private ArrayList queryRows(SQLiteDatabase _database, String _tableName, String[] _textColumns, String[] _longColumns) {
        DbRow _row;
        String _columnName;
        Integer _index;
        ArrayList _rows = new ArrayList();
        try {
            // Selects id, then the text columns, then the long columns: text {"a"} and long {"b"}
            // on table t give "SELECT id,a,b FROM t", so index 0 is id, 1 is a and 2 is b, the
            // order the loops below read them in. The cursor goes into the shared field so session
            // code can close it.
            setCursor(_database.rawQuery("SELECT id" + ((_textColumns != null && _textColumns.length > 0) ? "," + TextUtils.join(",", _textColumns) : "") + ((_longColumns != null && _longColumns.length > 0) ? "," + TextUtils.join(",", _longColumns) : "") + " FROM " + _tableName, null));
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        _row = new DbRow(this);
                        _row.rowId = cursor.getLong(0);
                        _index = 1;
                        if (_textColumns != null) {
                            for (String s : _textColumns) {
                                _columnName = s;
                                _row.stringValues.put(_columnName, cursor.getString(_index));
                                _index = _index + 1;
                            }
                        }
                        if (_longColumns != null) {
                            for (String _column : _longColumns) {
                                _columnName = _column;
                                _row.longValues.put(_columnName, cursor.getLong(_index));
                                _index = _index + 1;
                            }
                        }
                        _rows.add(_row);
                    } while (cursor.moveToNext());
                }
                closeCursor();
            }
        } catch (Exception _exception) {
            // On an error the rows read so far are returned, and the cursor stays in the shared
            // field for the next session call to close.
            Logger.error(_exception);
        }
        return _rows;
    }

    public void migrateRows(SQLiteDatabase _database, String _tableName, String[] _textColumns, String[] _longColumns) {
        try {
            DbLock.acquire(LockType.DATABASE);
            try {
                // Reads every row first, then writes each back by id with text columns encrypted
                // and long columns encoded; values are not checked for earlier encoding, so each
                // table must pass through this only once.
                ArrayList _rows = queryRows(_database, _tableName, _textColumns, _longColumns);
                if (_rows.size() > 0) {
                    Integer num = 0;
                    Iterator it = _rows.iterator();
                    while (it.hasNext()) {
                        DbRow _row = (DbRow) it.next();
                        ContentValues _contentValues = new ContentValues();
                        String _value;
                        if (_textColumns != null) {
                            for (String _textColumn : _textColumns) {
                                _value = (String) _row.stringValues.get(_textColumn);
                                // Null text values are skipped; long columns are always written.
                                if (_value != null) {
                                    _contentValues.put(_textColumn, encryptString(_value));
                                }
                            }
                        }
                        if (_longColumns != null) {
                            for (String _longColumn : _longColumns) {
                                _contentValues.put(_longColumn, encodeTicks((Long) _row.longValues.get(_longColumn)));
                            }
                        }
                        _database.update(_tableName, _contentValues, "id=?", new String[]{NumberUtil.toText(_row.rowId)});
                        num++;
                    }
                    Logger.log("DB Database migration of " + num.toString() + " " + _tableName);
                }
            } catch (Exception _exception) {
                Logger.error(_exception);
            }
        } finally {
            DbLock.release(LockType.DATABASE);
        }
    }

    public void upgradeEncryption(SQLiteDatabase _database, String _tableName, String[] _textColumns) {
        try {
            DbLock.acquire(LockType.DATABASE);
            try {
                if (!keyLoaded) {
                    try {
                        key = Crypto.decrypt(app.getSettings().getString("DatabaseKey", key));
                        keyLoaded = true;
                    } catch (Exception _exception) {
                    }
                }
                // Only values written under a stored key need converting: each is decrypted with
                // that key and encrypted again with the single-argument Crypto.encrypt. With an
                // empty key no rows are read.
                if (key.length() != 0) {
                    Logger.log("DB Upgrade encryption on " + _tableName);
                    ArrayList _rows = queryRows(_database, _tableName, _textColumns, null);
                    if (_rows.size() > 0) {
                        Integer num = 0;
                        Iterator it = _rows.iterator();
                        while (it.hasNext()) {
                            DbRow _row = (DbRow) it.next();
                            ContentValues _contentValues = new ContentValues();
                            if (_textColumns != null) {
                                for (String _textColumn : _textColumns) {
                                    String _value = (String) _row.stringValues.get(_textColumn);
                                    // A value that fails to decrypt is logged and left as it
                                    // is; the other values and rows are still converted.
                                    if (_value != null) {
                                        try {
                                            _contentValues.put(_textColumn, Crypto.encrypt(Crypto.decrypt(key, _value)));
                                        } catch (Exception _exception) {
                                            Logger.error(_exception);
                                        }
                                    }
                                }
                            }
                            // A row whose values all failed or were null is not written, but it
                            // still counts in num.
                            if (_contentValues.size() > 0)
                                _database.update(_tableName, _contentValues, "id=?", new String[]{NumberUtil.toText(_row.rowId)});
                            num++;
                        }
                        Logger.log("DB Database migration of " + num.toString() + " " + _tableName);
                        return;
                    }
                    return;
                }
                Logger.log("DB No need to upgrade encryption on " + _tableName);
            } catch (Exception _exception2) {
                Logger.error(_exception2);
            }
        } finally {
            DbLock.release(LockType.DATABASE);
        }
    }

    public Boolean handleException(Throwable _throwable) {
        Boolean _retryException = false;
        // Cases are told apart by toString(), which holds the exception class name and message.
        String _exceptionText = _throwable.toString();
        // The first five conditions are logged as plain lines, a locked database also names the
        // previous caller, and anything else is logged as an error.
        if (_exceptionText.contains("SQLiteCantOpenDatabaseException")) {
            Logger.log("DB EXCEPTION in " + currentCaller + ": " + _exceptionText);
        } else if (_exceptionText.contains("Failed to change locale for db")) {
            Logger.log("DB EXCEPTION in " + currentCaller + ": " + _exceptionText);
        } else if (_exceptionText.contains("SQLiteDiskIOException")) {
            Logger.log("DB EXCEPTION in " + currentCaller + ": " + _exceptionText);
        } else if (_exceptionText.contains("SQLiteFullException")) {
            Logger.log("DB EXCEPTION in " + currentCaller + ": " + _exceptionText);
        } else if (_exceptionText.contains("CursorWindowAllocationException")) {
            Logger.log("DB EXCEPTION in " + currentCaller + ": " + _exceptionText);
        } else if (_exceptionText.contains("database is locked")) {
            Logger.error("in " + currentCaller + ", previous (" + previousCaller + ")", _throwable);
        } else {
            Logger.error("in " + currentCaller, _throwable);
        }
        // Every case then drops the cursor and the shared connection, so the next openSession
        // reopens the file.
        try {
            if (cursor != null)
                closeCursor();
            if (writableDb != null) {
                Logger.log("DB Close database at exception in " + currentCaller);
                writableDb.close();
                writableDb = null;
                readableDb = null;
                openedTicks = 0L;
            }
            if (_exceptionText.contains("SQLiteCantOpenDatabaseException")) {
                // Ends the process only when the app is not in the foreground and lastResetTicks
                // is more than resetCooldownMillis behind now; a failure 100000 after the
                // constructor set the mark, with a 600000 cooldown, just closes the connection.
                if ((app.getAppState().isInBackground() || !app.getAppState().isVisible() )  &&  lastResetTicks < ServerClock.now() - resetCooldownMillis) {
                    Logger.log("DB Attempting to reset the process since: " + NumberUtil.formatTime(lastResetTicks, false));
                    if (!app.getServiceManager().isStopped())
                        app.getServiceManager().stop();
                    BxService.stopService(AppContext2.getContext());
                    Process.killProcess(Process.myPid());
                }
            } else if (_exceptionText.contains("no such table")) {
                // A missing table triggers a rebuild, limited by recreateDatabase's own interval.
                recreateDatabase(false);
            } else if (_exceptionText.contains("SQLiteBlobTooBigException"))
                _retryException = true;
        } catch (Exception _ex) {
        }
        // True only for SQLiteBlobTooBigException, telling the caller it may try again; errors
        // during cleanup are swallowed.
        return _retryException;
    }

    public void openSession(String _caller) {
        try {
            // A leftover cursor or caller name means the last session didn't end; both are cleaned
            // up and logged, and the new session goes ahead.
            if (cursor != null) {
                Logger.log("DB Database cursor left open by " + currentCaller + " when beginning " + _caller);
                closeCursor();
            }
        } catch (Exception _exception) {
            Logger.error(_exception);
        }
        if (currentCaller.length() > 0)
            Logger.log("DB Database left open by " + currentCaller + " when beginning " + _caller);
        previousCaller = currentCaller;
        currentCaller = _caller;
        try {
            // If the server time offset moved by more than 50000 since the last check, openedTicks
            // restarts at now so the age check below isn't thrown off by the jump; lastClockTicks
            // starts at 0, so a first offset outside that range also triggers this.
            if (Math.abs(lastClockTicks - ServerClock.getServerTimeOffset()) > 50000L) {
                Logger.log("Database time has been changed");
                openedTicks = ServerClock.now();
                lastClockTicks = ServerClock.getServerTimeOffset();
            }
            // A connection open longer than maxOpenMillis is closed here and reopened below.
            if (writableDb != null && openedTicks < ServerClock.now() - maxOpenMillis) {
                Logger.log("DB Close database at duration by " + currentCaller);
                writableDb.close();
                writableDb = null;
                readableDb = null;
                openedTicks = 0L;
            }
        } catch (Exception _exception) {
        }
        if (writableDb == null) {
            // getWritableDatabase may run onCreate or onUpgrade first; readers share this same
            // connection.
            writableDb = getWritableDatabase();
            readableDb = writableDb;
            openedTicks = ServerClock.now();
        }
    }

    public void endSession() {
        try {
            if (cursor != null) {
                Logger.log("DB Database cursor left open by " + currentCaller + " when ending");
                closeCursor();
            }
            // The connection is closed only while the app is in the background; otherwise it stays
            // open for later sessions until it gets too old.
            if (app.getAppState().isInBackground() && writableDb != null) {
                writableDb.close();
                writableDb = null;
                readableDb = null;
                openedTicks = 0L;
            }
        } catch (Exception _exception) {
            Logger.error(_exception);
        }
        previousCaller = currentCaller;
        currentCaller = "";
    }

    public void startSession(String _caller) {
        openSession(_caller);
    }

    public void stopSession() {
        endSession();
    }

    /**
     * Null outside a session and after handleException or releaseDatabase closes the connection.
     */
    public SQLiteDatabase getWritableDb() {
        return writableDb;
    }

    public SQLiteDatabase getReadableDb() {
        return readableDb;
    }

    /**
     * Replaces the tracked cursor without closing the old one; call closeCursor first if one is
     * set.
     */
    public void setCursor(Cursor _cursor) {
        cursor = _cursor;
    }

    public Cursor getCursor() {
        return cursor;
    }

    public void closeCursor() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    public Boolean listContains(ArrayList<String> _list, String _value) {
        // Linear scan with equals; an empty list gives false.
        for (String _listValue : _list) {
            if (_listValue.equals(_value))
                return true;
        }
        return false;
    }

    public CellTable getCellTable() {
        return cellTable;
    }

    public ActionTable getActionTable() {
        return actionTable;
    }

    public FeedbackTable getFeedbackTable() {
        return feedbackTable;
    }

    public FrequentsTable getFrequentsTable() {
        return frequentsTable;
    }

    public MessagesTable getMessagesTable() {
        return messagesTable;
    }

    public PassDao getPassesTable() {
        return passesTable;
    }

    public PostedDao getPostedsTable() { return postedsTable; }

    public ConfigTable getConfigTable() {
        return configTable;
    }

    public ScanDao getScansTable() {
        return scansTable;
    }

    public TraderTable getTraderTable() {
        return traderTable;
    }

    public DiagnosticTable getDiagnosticTable() { return diagnosticTable; }
}
