package com.ixronex.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Upgrades of older databases to version 4, and the log rotation. */
@RunWith(RobolectricTestRunner.class)
public class LocationDatabaseTest {
    private static final String V1_LOCATIONS = "CREATE TABLE locations (id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "latitude REAL NOT NULL, longitude REAL NOT NULL, accuracy REAL, speed REAL, heading REAL, "
            + "altitude REAL, timestamp INTEGER NOT NULL, enviado INTEGER DEFAULT 0";

    /** Writes an old database file with one pending location, then opens it as the app does. */
    private LocationDatabase upgradeFrom(int version, String locationsTable, String... more) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = app.getDatabasePath("ixronex_locations.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL(locationsTable);
        old.execSQL("CREATE TABLE config (key TEXT PRIMARY KEY, value TEXT)");
        for (String sql : more) old.execSQL(sql);
        old.execSQL("INSERT INTO locations (latitude, longitude, timestamp) VALUES (19.4, -99.1, 1000)");
        old.setVersion(version);
        old.close();
        return new HostExample().db;
    }

    private static String columns(LocationDatabase db) {
        Cursor c = db.getReadableDatabase().rawQuery("SELECT * FROM locations", null);
        String names = String.join(",", c.getColumnNames());
        c.close();
        return names;
    }

    @Test
    public void upgradesVersion1() throws Exception {
        LocationDatabase db = upgradeFrom(1, V1_LOCATIONS + ")");
        assertTrue(columns(db).endsWith("enviado,bateria,red_tipo,red_nombre,senal,forzado"));
        LocationDatabase.LocationData old = db.getPendingLocations().get(0);
        assertEquals(-1, old.battery);
        assertEquals(0, old.forced);
        db.addLog("t", "d", 1);
        assertEquals("d", db.getPendingLogs(1).get(0).detail);
    }

    @Test
    public void upgradesVersion3() throws Exception {
        LocationDatabase db = upgradeFrom(3,
                V1_LOCATIONS + ", bateria INTEGER, red_tipo TEXT, red_nombre TEXT, senal INTEGER)",
                "CREATE TABLE app_logs (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, detail TEXT, ts INTEGER)",
                "INSERT INTO app_logs (type, detail, ts) VALUES ('t', 'viejo', 1)");
        assertTrue(columns(db).endsWith("senal,forzado"));
        assertEquals("viejo", db.getPendingLogs(5).get(0).detail);
        db.saveLocation(19.5, -99.2, 5, 0, 0, 0, 2000, 80, "wifi", "Oficina", 3, 1);
        assertEquals(1, db.getPendingLocations().get(1).forced);
    }

    @Test
    public void keepsTheNewest500Logs() throws Exception {
        LocationDatabase db = new HostExample().db;
        for (int i = 1; i <= 505; i++) db.addLog("t", "log " + i, i);
        List<LocationDatabase.LogEntry> logs = db.getPendingLogs(1000);
        assertEquals(500, logs.size());
        assertEquals("log 6", logs.get(0).detail);
        assertEquals("log 505", logs.get(499).detail);
    }
}
