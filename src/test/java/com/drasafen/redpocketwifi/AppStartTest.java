package com.drasafen.redpocketwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/**
 * The app's start: run with -Dserver.url=... it talks to a running server stand-in, else to one of
 * its own.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void hostStartsTheAppWhichCreatesItsPartsOpensItsDatabaseAndReachesTheServer() {
        AppContext2 app = (AppContext2) RuntimeEnvironment.getApplication();
        assertSame(app, AppContext2.getInstance());
        assertNotNull(app.getServerConnection());
        assertNotNull(app.getActionHandler());
        assertNotNull(app.getScanState());
        assertNotNull(app.getApproval());

        ArrayList<String> tables = new ArrayList<>();
        // The table query runs inside a session named "test", which is ended after the cursor is
        // closed.
        app.getDatabase().openSession("test");
        Cursor cursor = app.getDatabase().getReadableDb().rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        while (cursor.moveToNext())
            tables.add(cursor.getString(0));
        cursor.close();
        app.getDatabase().endSession();
        // Each table name doubles as the assert message, so a failure names the missing table.
        for (String table : new String[] { "passes", "availables", "posteds", "messages", "frequents", "traders",
                "configs", "cells", "actions", "feedbacks", "diagnostics" })
            assertTrue(table, tables.contains(table));

        String url = System.getProperty("server.url");
        // A local server is started only when the property is absent, and only that server is
        // stopped in finally.
        BackendServer server = url == null ? BackendServer.start(0) : null;
        try {
            app.getSettings().setString("ServerUrls", url == null ? server.getUrl() : url);
            app.getServerConnection().setAppToken("start-token");
            String reply = app.getServerConnection().sendHeartbeat(false);
            // Printed so a run against an outside server shows what it answered.
            System.out.println("Server reply: " + reply);
            assertEquals(1000L, (long) app.getServerConnection().getMessageId(reply));
        } finally {
            if (server != null)
                server.stop();
        }
    }
}
