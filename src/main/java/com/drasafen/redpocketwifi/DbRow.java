/*
 * One row read by DatabaseHelper.queryRows: its id plus text and long column values keyed by
 * column name.
 */
package com.drasafen.redpocketwifi;

import java.util.HashMap;

public class DbRow {
    final DatabaseHelper owner;
    public Long rowId;
    public HashMap stringValues;
    public HashMap longValues;

    public DbRow(DatabaseHelper _owner) {
        owner = _owner;
        rowId = 0L;
        stringValues = new HashMap();
        longValues = new HashMap();
    }
}
