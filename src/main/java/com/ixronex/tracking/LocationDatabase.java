/*
 * Stores GPS fixes, a capped event log and string key/value settings in one SQLite file, reached
 * through a single shared helper instance. Location rows start with enviado = 0; the pending
 * queries read them, markAsSent flips them to 1, and cleanOldSentLocations later deletes sent rows
 * older than a day. purgeOldPending instead drops unsent rows past a given age. Log rows follow a
 * similar cycle: addLog inserts and trims, getPendingLogs reads the oldest, and deleteLogs removes
 * them by id. Capture and delivery counters live in the config table, so saveLocation and
 * markAsSent also write config rows through setConfig.
 */
package com.ixronex.tracking;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base de datos SQLite para ubicaciones GPS capturadas, logs locales y configuración
 */
public class LocationDatabase extends SQLiteOpenHelper {
    private static final String TAG = "LocationDatabase";
    private static final String DATABASE_NAME = "ixronex_locations.db";
    /**
     * Raising this number makes Android call onUpgrade on existing installs. Each step there is
     * keyed to the old version, so a new schema change needs a new step as well as a matching
     * change in onCreate.
     */
    private static final int DATABASE_VERSION = 4;

    // Singleton para evitar múltiples instancias de la BD
    private static LocationDatabase instance;

    /**
     * Synchronized so two threads can't both see null and build two helpers. It keeps the
     * application context, so the singleton does not hold on to the caller's activity or service.
     */
    public static synchronized LocationDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new LocationDatabase(context.getApplicationContext());
        }
        return instance;
    }

    // Tablas
    private static final String TABLE_LOCATIONS = "locations";
    private static final String TABLE_CONFIG = "config";
    private static final String TABLE_LOGS = "app_logs";

    // Columnas de locations
    private static final String COL_ID = "id";
    private static final String COL_LATITUDE = "latitude";
    private static final String COL_LONGITUDE = "longitude";
    private static final String COL_ACCURACY = "accuracy";
    private static final String COL_SPEED = "speed";
    private static final String COL_HEADING = "heading";
    private static final String COL_ALTITUDE = "altitude";
    private static final String COL_TIMESTAMP = "timestamp";
    private static final String COL_BATTERY = "bateria";
    private static final String COL_NET_TYPE = "red_tipo";
    private static final String COL_NET_NAME = "red_nombre";
    private static final String COL_SIGNAL = "senal";
    private static final String COL_FORCED = "forzado"; // 1 = ubicación forzada
    /**
     * 0 while the row waits to be delivered and 1 once markAsSent has run on its id; the pending
     * queries and both purge methods filter on this column.
     */
    private static final String COL_ENVIADO = "enviado";

    // Columnas de config
    private static final String COL_KEY = "key";
    /**
     * Values are always stored as text; the typed getters parse them on each read.
     */
    private static final String COL_VALUE = "value";

    // Columnas de logs (rotación FIFO de eventos)
    private static final String COL_LOG_TYPE = "type";
    private static final String COL_LOG_DETAIL = "detail";
    private static final String COL_LOG_TS = "ts";

    private LocationDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when no database file exists yet, so it must build the latest schema, forced
     * column and logs table included, on its own. onUpgrade must reach the same shape for older
     * files.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tabla de ubicaciones
        String createLocations = "CREATE TABLE " + TABLE_LOCATIONS + " (" +
                COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COL_LATITUDE + " REAL NOT NULL, " +
                COL_LONGITUDE + " REAL NOT NULL, " +
                COL_ACCURACY + " REAL, " +
                COL_SPEED + " REAL, " +
                COL_HEADING + " REAL, " +
                COL_ALTITUDE + " REAL, " +
                COL_TIMESTAMP + " INTEGER NOT NULL, " +
                COL_BATTERY + " INTEGER, " +
                COL_NET_TYPE + " TEXT, " +
                COL_NET_NAME + " TEXT, " +
                COL_SIGNAL + " INTEGER, " +
                COL_FORCED + " INTEGER DEFAULT 0, " +
                COL_ENVIADO + " INTEGER DEFAULT 0" +
                ")";
        // The two indexes below back the enviado filters and the timestamp ordering and cutoffs
        // used by the query methods.
        db.execSQL(createLocations);

        // Índice para búsquedas rápidas
        db.execSQL("CREATE INDEX idx_locations_enviado ON " + TABLE_LOCATIONS + "(" + COL_ENVIADO + ")");
        db.execSQL("CREATE INDEX idx_locations_timestamp ON " + TABLE_LOCATIONS + "(" + COL_TIMESTAMP + ")");

        // Tabla de configuración
        String createConfig = "CREATE TABLE " + TABLE_CONFIG + " (" +
                COL_KEY + " TEXT PRIMARY KEY, " +
                COL_VALUE + " TEXT" +
                ")";
        db.execSQL(createConfig);

        // Valores por defecto
        insertDefaultConfig(db);

        // Tabla de logs locales (FIFO)
        db.execSQL(createLogsTableSql());

        Log.d(TAG, "Base de datos creada");
    }

    /**
     * IF NOT EXISTS lets both onCreate and the version-3 upgrade step run the same statement
     * without failing when the table is already there.
     */
    private String createLogsTableSql() {
        return "CREATE TABLE IF NOT EXISTS " + TABLE_LOGS + " (" +
                COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COL_LOG_TYPE + " TEXT, " +
                COL_LOG_DETAIL + " TEXT, " +
                COL_LOG_TS + " INTEGER" +
                ")";
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps are cumulative and not else-if: a file at version 1 runs all three blocks, while a
        // file at version 3 runs only the forced-column step.
        if (oldVersion < 2) {
            addColumnIfMissing(db, TABLE_LOCATIONS, COL_BATTERY, "INTEGER");
            addColumnIfMissing(db, TABLE_LOCATIONS, COL_NET_TYPE, "TEXT");
            addColumnIfMissing(db, TABLE_LOCATIONS, COL_NET_NAME, "TEXT");
            addColumnIfMissing(db, TABLE_LOCATIONS, COL_SIGNAL, "INTEGER");
        }
        if (oldVersion < 3) {
            db.execSQL(createLogsTableSql());
        }
        if (oldVersion < 4) {
            // The DEFAULT 0 clause gives every existing row forzado = 0, so old fixes read back as
            // not forced.
            addColumnIfMissing(db, TABLE_LOCATIONS, COL_FORCED, "INTEGER DEFAULT 0");
        }
    }

    /**
     * ALTER TABLE ADD COLUMN fails when the column is already present. Any exception here is
     * swallowed and treated as that case, so re-running an upgrade step does no harm.
     */
    private void addColumnIfMissing(SQLiteDatabase db, String table, String column, String type) {
        try {
            db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type);
        } catch (Exception e) { /* ya existe */ }
    }

    // ==================== Logs locales (FIFO) ====================

    /** Guarda un evento. Rota a 500 registros. */
    public void addLog(String type, String detail, long ts) {
        try {
            // Any failure in this method is logged and dropped, so logging never throws into the
            // caller.
            SQLiteDatabase db = getWritableDatabase();
            ContentValues v = new ContentValues();
            v.put(COL_LOG_TYPE, type);
            v.put(COL_LOG_DETAIL, detail);
            v.put(COL_LOG_TS, ts);
            // After each insert the subquery keeps the 500 highest ids and deletes the rest. For
            // example, once 501 rows exist, the row with the lowest id is removed. Trimming goes
            // by id, which is insertion order, not by ts.
            db.insert(TABLE_LOGS, null, v);
            // Mantener solo los últimos 500
            db.execSQL("DELETE FROM " + TABLE_LOGS + " WHERE " + COL_ID + " NOT IN (SELECT " + COL_ID +
                    " FROM " + TABLE_LOGS + " ORDER BY " + COL_ID + " DESC LIMIT 500)");
        } catch (Exception e) {
            Log.w(TAG, "addLog: " + e);
        }
    }

    /** Registros pendientes (los más viejos primero). */
    public List<LogEntry> getPendingLogs(int max) {
        // Returns an empty list, or the rows read so far, when the query fails, because exceptions
        // are only logged.
        List<LogEntry> list = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Oldest first by id, capped at max rows; a max of 0 gives LIMIT 0 and so returns no
            // rows.
            Cursor c = db.query(TABLE_LOGS, null, null, null, null, null, COL_ID + " ASC", String.valueOf(max));
            while (c.moveToNext()) {
                LogEntry e = new LogEntry();
                e.id = c.getLong(c.getColumnIndexOrThrow(COL_ID));
                e.type = c.getString(c.getColumnIndexOrThrow(COL_LOG_TYPE));
                e.detail = c.getString(c.getColumnIndexOrThrow(COL_LOG_DETAIL));
                e.ts = c.getLong(c.getColumnIndexOrThrow(COL_LOG_TS));
                list.add(e);
            }
            c.close();
        } catch (Exception e) { Log.w(TAG, "getPendingLogs: " + e); }
        return list;
    }

    /** Ubicaciones pendientes de enviar al servidor (-1 si falla la consulta). */
    public int countPending() {
        try {
            // On any exception it returns -1, so callers can tell a failed query from an empty
            // queue.
            Cursor c = getReadableDatabase().rawQuery(
                    "SELECT COUNT(*) FROM " + TABLE_LOCATIONS + " WHERE " + COL_ENVIADO + "=0", null);
            // COUNT(*) always yields one row; the 0 fallback covers only a cursor that cannot
            // move.
            int n = c.moveToFirst() ? c.getInt(0) : 0;
            c.close();
            return n;
        } catch (Exception e) { return -1; }
    }

    /** Borra los logs con los ids dados. */
    public void deleteLogs(List<Long> ids) {
        // Null or empty input returns before opening the database, which also avoids building an
        // empty IN () clause.
        if (ids == null || ids.isEmpty()) return;
        try {
            SQLiteDatabase db = getWritableDatabase();
            StringBuilder in = new StringBuilder();
            // Ids are joined with commas, for example [4, 7, 9] becomes IN (4,7,9). Ids with no
            // matching row are ignored by the DELETE.
            for (int i = 0; i < ids.size(); i++) {
                if (i > 0) in.append(",");
                in.append(ids.get(i));
            }
            db.execSQL("DELETE FROM " + TABLE_LOGS + " WHERE " + COL_ID + " IN (" + in + ")");
        } catch (Exception e) {
            Log.w(TAG, "deleteLogs: " + e);
        }
    }

    /**
     * One app_logs row as read by getPendingLogs; its id is the value deleteLogs expects back.
     */
    public static class LogEntry {
        public long id;
        public String type;
        public String detail;
        public long ts;
    }

    /**
     * Inserta la configuración inicial por defecto.
     */
    private void insertDefaultConfig(SQLiteDatabase db) {
        // The same ContentValues is reused, so clear() must run before each new key, or the
        // previous pair would be sent again. It runs only from onCreate, so these defaults land
        // only in a newly created file; onUpgrade adds none of them.
        ContentValues values = new ContentValues();

        // Intervalos de captura y envío (milisegundos)
        values.put(COL_KEY, "capture_interval");
        values.put(COL_VALUE, "5000");
        db.insert(TABLE_CONFIG, null, values);

        values.clear();
        values.put(COL_KEY, "send_interval");
        values.put(COL_VALUE, "60000");
        db.insert(TABLE_CONFIG, null, values);

        values.clear();
        values.put(COL_KEY, "wifi_immediate_send");
        values.put(COL_VALUE, "1"); // Enviar inmediato por WiFi
        db.insert(TABLE_CONFIG, null, values);

        // Filtros de calidad GPS
        values.clear();
        values.put(COL_KEY, "max_accuracy");
        values.put(COL_VALUE, "25"); // Metros - filtro global
        db.insert(TABLE_CONFIG, null, values);

        values.clear();
        values.put(COL_KEY, "max_speed");
        values.put(COL_VALUE, "160"); // km/h - velocidad máxima real
        db.insert(TABLE_CONFIG, null, values);

        // Detección de movimiento
        values.clear();
        values.put(COL_KEY, "min_distance");
        values.put(COL_VALUE, "3"); // Metros de movimiento para guardar
        db.insert(TABLE_CONFIG, null, values);

        values.clear();
        values.put(COL_KEY, "min_distance_stationary");
        values.put(COL_VALUE, "15"); // Metros de movimiento para estar en movimiento
        db.insert(TABLE_CONFIG, null, values);

        // Rechazo de saltos inválidos
        values.clear();
        values.put(COL_KEY, "max_jump_distance");
        values.put(COL_VALUE, "800"); // salto absoluto inválido
        db.insert(TABLE_CONFIG, null, values);

        values.clear();
        values.put(COL_KEY, "max_distance_short_time");
        values.put(COL_VALUE, "350"); // salto corto inválido si el tiempo es muy breve
        db.insert(TABLE_CONFIG, null, values);

        values.clear();
        values.put(COL_KEY, "short_time_threshold");
        values.put(COL_VALUE, "8"); // segundos para considerar como movimiento corto
        db.insert(TABLE_CONFIG, null, values);       

        // Multiplicador de coherencia para validación de accuracy.
        values.clear();
        values.put(COL_KEY, "accuracy_coherence_multiplier");
        values.put(COL_VALUE, "8"); // descarta si accuracy > 8 * max_accuracy
        db.insert(TABLE_CONFIG, null, values);

        // URL del servidor
        values.clear();
        values.put(COL_KEY, "server_url");
        values.put(COL_VALUE, "https://gps.tracking.example/api/track.php");
        db.insert(TABLE_CONFIG, null, values);

        // URL de config del servidor (mismo host por defecto)
        values.clear();
        values.put(COL_KEY, "config_url");
        values.put(COL_VALUE, "https://gps.tracking.example/api/track.php");
        db.insert(TABLE_CONFIG, null, values);

        // Técnico actual (vacío hasta que se asigne)
        values.clear();
        values.put(COL_KEY, "tecnico_id");
        values.put(COL_VALUE, "");
        db.insert(TABLE_CONFIG, null, values);

        // Bearer token opcional (vacío por defecto)
        values.clear();
        values.put(COL_KEY, "auth_token");
        values.put(COL_VALUE, "");
        db.insert(TABLE_CONFIG, null, values);
    }

    // ==================== Métodos de Ubicaciones ====================

    /**
     * Guarda una nueva ubicación
     */
    public long saveLocation(double latitude, double longitude, float accuracy,
            float speed, float heading, double altitude, long timestamp) {
        // -1 for battery and signal and null for the network strings mean "not known"; the full
        // overload leaves those columns NULL.
        return saveLocation(latitude, longitude, accuracy, speed, heading, altitude,
                timestamp, -1, null, null, -1);
    }

    public long saveLocation(double latitude, double longitude, float accuracy,
            float speed, float heading, double altitude, long timestamp,
            int battery, String netType, String netName, int signal) {
        // Forwards with forced = 0, so rows saved through this overload keep the column default
        // and read back as not forced.
        return saveLocation(latitude, longitude, accuracy, speed, heading, altitude,
                timestamp, battery, netType, netName, signal, 0);
    }

    /**
     * Guarda una nueva ubicación. Si forced != 0 la fila se marca como forzada.
     */
    public long saveLocation(double latitude, double longitude, float accuracy,
            float speed, float heading, double altitude, long timestamp,
            int battery, String netType, String netName, int signal, int forced) {
        // Unlike the log methods, this path does not catch exceptions, so a database error reaches
        // the caller.
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(COL_LATITUDE, latitude);
        values.put(COL_LONGITUDE, longitude);
        values.put(COL_ACCURACY, accuracy);
        values.put(COL_SPEED, speed);
        values.put(COL_HEADING, heading);
        values.put(COL_ALTITUDE, altitude);
        values.put(COL_TIMESTAMP, timestamp);
        // Leaving a column out of the insert keeps it NULL, which getPendingLocations maps back to
        // -1 or null. For example, battery = -1 is not written and later reads as
        // LocationData.battery = -1.
        if (battery >= 0) values.put(COL_BATTERY, battery);
        if (netType != null) values.put(COL_NET_TYPE, netType);
        if (netName != null) values.put(COL_NET_NAME, netName);
        if (signal >= 0) values.put(COL_SIGNAL, signal);
        // Any nonzero value is normalized to 1, so forced = 5 is stored as 1. When forced is 0
        // nothing is put and the column default 0 applies.
        if (forced != 0) values.put(COL_FORCED, 1);
        values.put(COL_ENVIADO, 0); // No enviado aún

        // SQLiteDatabase.insert returns -1 on failure instead of throwing, which is why the
        // counters below check the id.
        long id = db.insert(TABLE_LOCATIONS, null, values);

        // Contador de ubicaciones capturadas
        if (id != -1) {
            // The counter is read, incremented and written back as a config row, in steps separate
            // from the location insert. With stat_capturados at 41, a successful save stores 42
            // and sets stat_ultima_captura to the current time.
            long cnt = getConfigLong("stat_capturados", 0) + 1;
            setConfig("stat_capturados", cnt);
            setConfig("stat_ultima_captura", System.currentTimeMillis());
        }

        Log.d(TAG, "Ubicación guardada ID=" + id + " (" + latitude + ", " + longitude + ") ts=" + timestamp);
        return id;
    }

    /** Contadores de éxito. */
    public long getStatCapturados() { return getConfigLong("stat_capturados", 0); }
    /**
     * Each counter reads its config row and falls back to 0 before the first capture or delivery
     * has written it.
     */
    public long getStatEntregados() { return getConfigLong("stat_entregados", 0); }
    public long getUltimaCaptura()  { return getConfigLong("stat_ultima_captura", 0); }
    public long getUltimaEntrega()  { return getConfigLong("stat_ultima_entrega", 0); }

    /**
     * Obtiene ubicaciones pendientes de enviar (no enviadas)
     */
    public List<LocationData> getPendingLocations() {
        // A limit of 0 means no LIMIT clause, so every pending row is loaded.
        return getPendingLocations(0);
    }

    /**
     * Obtiene ubicaciones pendientes con límite
     */
    public List<LocationData> getPendingLocations(int limit) {
        // Defaults to oldest first by timestamp.
        return getPendingLocations(limit, false);
    }

    /**
     * @param newestFirst false = las más viejas primero; true = las más recientes primero.
     */
    public List<LocationData> getPendingLocations(int limit, boolean newestFirst) {
        List<LocationData> locations = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();

        String selection = COL_ENVIADO + " = 0";
        String orderBy = COL_TIMESTAMP + (newestFirst ? " DESC" : " ASC");
        // Any limit of 0 or below turns into a null limit, which means all matching rows.
        String limitStr = limit > 0 ? String.valueOf(limit) : null;

        Cursor cursor = db.query(TABLE_LOCATIONS, null, selection, null, null, null,
                orderBy, limitStr);

        while (cursor.moveToNext()) {
            LocationData loc = new LocationData();
            loc.id = cursor.getLong(cursor.getColumnIndexOrThrow(COL_ID));
            loc.latitude = cursor.getDouble(cursor.getColumnIndexOrThrow(COL_LATITUDE));
            loc.longitude = cursor.getDouble(cursor.getColumnIndexOrThrow(COL_LONGITUDE));
            // These core columns are read with getColumnIndexOrThrow; saveLocation always writes
            // them, so they are present in every row it creates.
            loc.accuracy = cursor.getFloat(cursor.getColumnIndexOrThrow(COL_ACCURACY));
            loc.speed = cursor.getFloat(cursor.getColumnIndexOrThrow(COL_SPEED));
            loc.heading = cursor.getFloat(cursor.getColumnIndexOrThrow(COL_HEADING));
            loc.altitude = cursor.getDouble(cursor.getColumnIndexOrThrow(COL_ALTITUDE));
            loc.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow(COL_TIMESTAMP));
            // The optional columns use getColumnIndex, which returns -1 when a column is absent.
            // The isNull checks keep the -1 field defaults for rows saved without battery or
            // signal data.
            int iBat = cursor.getColumnIndex(COL_BATTERY);
            if (iBat >= 0 && !cursor.isNull(iBat)) loc.battery = cursor.getInt(iBat);
            int iNT = cursor.getColumnIndex(COL_NET_TYPE);
            // netType and netName need no null check: a NULL column reads back as null, which
            // matches the field default.
            if (iNT >= 0) loc.netType = cursor.getString(iNT);
            int iNN = cursor.getColumnIndex(COL_NET_NAME);
            if (iNN >= 0) loc.netName = cursor.getString(iNN);
            int iSig = cursor.getColumnIndex(COL_SIGNAL);
            if (iSig >= 0 && !cursor.isNull(iSig)) loc.signal = cursor.getInt(iSig);
            int iForced = cursor.getColumnIndex(COL_FORCED);
            if (iForced >= 0 && !cursor.isNull(iForced)) loc.forced = cursor.getInt(iForced);

            locations.add(loc);
        }

        cursor.close();
        Log.d(TAG, "Ubicaciones pendientes: " + locations.size());
        return locations;
    }

    /**
     * Cuenta ubicaciones pendientes de enviar
     */
    public int getPendingCount() {
        // Same count as countPending, but here exceptions reach the caller instead of becoming -1.
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(
                "SELECT COUNT(*) FROM " + TABLE_LOCATIONS + " WHERE " + COL_ENVIADO + " = 0", null);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    /** Total de ubicaciones guardadas (enviadas + pendientes). */
    public int getTotalCount() {
        // Counts every row, sent or pending. The total drops when cleanOldSentLocations or
        // purgeOldPending delete rows.
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_LOCATIONS, null);
        int count = 0;
        if (cursor.moveToFirst()) count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /** Ubicaciones ya entregadas al servidor. */
    public int getSentCount() {
        // Counts only rows still kept with enviado = 1; sent rows removed by cleanOldSentLocations
        // are no longer included, unlike the stat_entregados counter.
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(
                "SELECT COUNT(*) FROM " + TABLE_LOCATIONS + " WHERE " + COL_ENVIADO + " = 1", null);
        int count = 0;
        if (cursor.moveToFirst()) count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Marca ubicaciones como enviadas
     */
    public void markAsSent(List<Long> ids) {
        // An empty list returns early, so no empty IN () clause is built and the counters are left
        // unchanged.
        if (ids.isEmpty())
            return;

        SQLiteDatabase db = getWritableDatabase();

        StringBuilder idList = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0)
                idList.append(",");
            idList.append(ids.get(i));
        }

        // The ids are joined the same way deleteLogs joins them, for example [12, 13] becomes IN
        // (12,13).
        String sql = "UPDATE " + TABLE_LOCATIONS + " SET " + COL_ENVIADO + " = 1 WHERE " + COL_ID + " IN ("
                + idList.toString() + ")";
        db.execSQL(sql);
        // The delivered counter grows by the length of the list, not by the number of rows the
        // UPDATE changed. Sending 3 ids adds 3.
        setConfig("stat_entregados", getConfigLong("stat_entregados", 0) + ids.size());
        setConfig("stat_ultima_entrega", System.currentTimeMillis());

        Log.d(TAG, "Marcadas como enviadas: " + ids.size() + " ubicaciones");
    }

    /**
     * Elimina ubicaciones enviadas antiguas (más de 24 horas)
     */
    public void cleanOldSentLocations() {
        SQLiteDatabase db = getWritableDatabase();
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. The cutoff uses System.currentTimeMillis,
        // so this comparison expects stored timestamps in epoch milliseconds.
        long oneDayAgo = System.currentTimeMillis() - (24 * 60 * 60 * 1000);

        // Only sent rows are removed here; pending rows of any age stay until purgeOldPending is
        // called.
        int deleted = db.delete(TABLE_LOCATIONS,
                COL_ENVIADO + " = 1 AND " + COL_TIMESTAMP + " < ?",
                new String[] { String.valueOf(oneDayAgo) });

        if (deleted > 0) {
            Log.d(TAG, "Eliminadas " + deleted + " ubicaciones antiguas");
        }
    }

    /**
     * Descarta pendientes más viejas que maxAgeMs SIN enviarlas al servidor
     * (borrado real de la fila, no se marcan como enviadas).
     * @return cuántas se descartaron
     */
    public int purgeOldPending(long maxAgeMs) {
        SQLiteDatabase db = getWritableDatabase();
        // Rows are deleted outright, so the enviado flag and the delivered counter are left
        // untouched. For example, maxAgeMs = 7,200,000 removes pending fixes older than two hours.
        long cutoff = System.currentTimeMillis() - maxAgeMs;
        int deleted = db.delete(TABLE_LOCATIONS,
                COL_ENVIADO + " = 0 AND " + COL_TIMESTAMP + " < ?",
                new String[] { String.valueOf(cutoff) });
        if (deleted > 0) {
            // The hour count uses integer division, so 5,400,000 ms is logged as 1h.
            Log.w(TAG, "Descartadas " + deleted + " pendientes viejas (> "
                    + (maxAgeMs / 3600000L) + "h)");
        }
        return deleted;
    }

    /**
     * Obtiene ubicaciones pendientes en formato JSON para envío al servidor
     */
    public JSONArray getPendingLocationsAsJson() {
        JSONArray jsonArray = new JSONArray();
        // Loads every pending row with no limit, oldest first.
        List<LocationData> locations = getPendingLocations();

        for (LocationData loc : locations) {
            try {
                JSONObject obj = new JSONObject();
                // Only the eight core fields are written; battery, network, signal and forced are
                // not included in this JSON.
                obj.put("id", loc.id);
                obj.put("latitude", loc.latitude);
                obj.put("longitude", loc.longitude);
                obj.put("accuracy", loc.accuracy);
                obj.put("speed", loc.speed);
                obj.put("heading", loc.heading);
                obj.put("altitude", loc.altitude);
                obj.put("timestamp", loc.timestamp);
                jsonArray.put(obj);
            } catch (Exception e) {
                // A row that fails conversion is logged and skipped, and the others are still
                // added.
                Log.e(TAG, "Error convirtiendo ubicación a JSON", e);
            }
        }

        return jsonArray;
    }

    // ==================== Métodos de Configuración ====================

    /**
     * Obtiene un valor de configuración
     */
    public String getConfig(String key) {
        // The fallback is an empty string.
        return getConfig(key, "");
    }

    public String getConfig(String key, String defaultValue) {
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query(TABLE_CONFIG, new String[] { COL_VALUE },
                COL_KEY + " = ?", new String[] { key }, null, null, null);

        // An empty stored value is treated the same as a missing key, so the caller's default is
        // returned in both cases.
        String value = defaultValue;
        if (cursor.moveToFirst()) {
            String v = cursor.getString(0);
            if (v != null && !v.isEmpty()) {
                value = v;
            }
        }
        cursor.close();

        return value;
    }

    public int getConfigInt(String key, int defaultValue) {
        try {
            // The default is passed as a string so a missing key parses straight back to it. A
            // stored value that is not an integer, such as "3.0", throws NumberFormatException and
            // also yields the default.
            return Integer.parseInt(getConfig(key, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public long getConfigLong(String key, long defaultValue) {
        try {
            // Same pattern as getConfigInt. This is how the stat_* counters read 0 before their
            // first write.
            return Long.parseLong(getConfig(key, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean getConfigBool(String key, boolean defaultValue) {
        // Only "1" or any casing of "true" counts as true. For example, "yes" or "0" yields false.
        // A missing key maps the default to "1" or "0", so it comes back unchanged.
        String value = getConfig(key, defaultValue ? "1" : "0");
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    public float getConfigFloat(String key, float defaultValue) {
        try {
            // Accepts values written from doubles, for example "3.0", which getConfigInt would
            // reject.
            return Float.parseFloat(getConfig(key, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Guarda un valor de configuración
     */
    public void setConfig(String key, String value) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(COL_KEY, key);
        // The key column is the primary key, so CONFLICT_REPLACE overwrites an existing row and
        // inserts a new one otherwise. Only auth_token is masked in the debug log; every other
        // value is logged as written.
        values.put(COL_VALUE, value);

        // Usar REPLACE para insertar o actualizar
        db.insertWithOnConflict(TABLE_CONFIG, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // El token no se escribe en el log
        Log.d(TAG, "Config guardada: " + key + " = " + ("auth_token".equals(key) ? "***" : value));
    }

    public void setConfig(String key, int value) {
        // Numbers are stored through String.valueOf, so for example 5000 is stored as "5000" and
        // parses back with getConfigInt or getConfigLong.
        setConfig(key, String.valueOf(value));
    }

    public void setConfig(String key, long value) {
        setConfig(key, String.valueOf(value));
    }

    public void setConfig(String key, boolean value) {
        // Stored as "1" or "0", the form getConfigBool checks first.
        setConfig(key, value ? "1" : "0");
    }

    /**
     * Actualiza la configuración desde JSON del servidor
     */
    public void updateConfigFromJson(JSONObject json) {
        // All keys share one try block. A value of the wrong type makes its getter throw, which
        // stops the remaining keys, while keys already written stay saved.
        try {
            if (json.has("capture_interval")) {
                int interval = json.getInt("capture_interval");
                // Si es menor a 1000, asumir que viene en segundos y convertir a ms
                if (interval < 1000) {
                    interval = interval * 1000;
                }
                setConfig("capture_interval", interval);
            }
            if (json.has("send_interval")) {
                int interval = json.getInt("send_interval");
                // Si es menor a 1000, asumir que viene en segundos y convertir a ms
                if (interval < 1000) {
                    interval = interval * 1000;
                }
                setConfig("send_interval", interval);
            }
            if (json.has("wifi_immediate_send"))
                setConfig("wifi_immediate_send", json.getBoolean("wifi_immediate_send"));
            if (json.has("max_accuracy"))
                setConfig("max_accuracy", json.getInt("max_accuracy"));
            if (json.has("max_speed"))
                setConfig("max_speed", json.getInt("max_speed"));
            // Doubles are stored through String.valueOf, so 3 is saved as "3.0". Reading it with
            // getConfigFloat parses it, while getConfigInt falls back to its default.
            if (json.has("min_distance"))
                setConfig("min_distance", String.valueOf(json.getDouble("min_distance")));
            if (json.has("min_distance_stationary"))
                setConfig("min_distance_stationary", String.valueOf(json.getDouble("min_distance_stationary")));
            // distanceFilter is checked after min_distance and writes the same key, so when both
            // are present the distanceFilter value is the one kept.
            if (json.has("distanceFilter"))
                setConfig("min_distance", String.valueOf(json.getDouble("distanceFilter")));
            if (json.has("max_jump_distance"))
                setConfig("max_jump_distance", String.valueOf(json.getDouble("max_jump_distance")));
            if (json.has("max_distance_short_time"))
                setConfig("max_distance_short_time", String.valueOf(json.getDouble("max_distance_short_time")));
            if (json.has("short_time_threshold"))
                setConfig("short_time_threshold", json.getInt("short_time_threshold"));
            if (json.has("accuracy_coherence_multiplier"))
                setConfig("accuracy_coherence_multiplier", json.getInt("accuracy_coherence_multiplier"));
            // The keys from here on have no row in insertDefaultConfig, so until the server sends
            // them, readers get their own fallback defaults.
            if (json.has("still_ahorro"))
                setConfig("still_ahorro", json.getBoolean("still_ahorro"));
            if (json.has("still_interval"))
                setConfig("still_interval", json.getLong("still_interval"));
            if (json.has("update_interval"))
                setConfig("update_interval", json.getLong("update_interval"));
            if (json.has("bat_adaptativo"))
                setConfig("bat_adaptativo", json.getBoolean("bat_adaptativo"));
            if (json.has("cap_alta"))
                setConfig("cap_alta", json.getLong("cap_alta"));
            if (json.has("cap_media"))
                setConfig("cap_media", json.getLong("cap_media"));
            if (json.has("cap_baja"))
                setConfig("cap_baja", json.getLong("cap_baja"));
            if (json.has("cap_critica"))
                setConfig("cap_critica", json.getLong("cap_critica"));
            if (json.has("snd_alta"))
                setConfig("snd_alta", json.getLong("snd_alta"));
            if (json.has("snd_media"))
                setConfig("snd_media", json.getLong("snd_media"));
            if (json.has("snd_baja"))
                setConfig("snd_baja", json.getLong("snd_baja"));
            if (json.has("snd_critica"))
                setConfig("snd_critica", json.getLong("snd_critica"));
            if (json.has("franja_activa"))
                setConfig("franja_activa", json.getBoolean("franja_activa"));
            if (json.has("franja_desde"))
                setConfig("franja_desde", json.getString("franja_desde"));
            if (json.has("franja_hasta"))
                setConfig("franja_hasta", json.getString("franja_hasta"));
            if (json.has("franja_captura"))
                setConfig("franja_captura", json.getLong("franja_captura"));
            if (json.has("franja_envio"))
                setConfig("franja_envio", json.getLong("franja_envio"));
            if (json.has("parada_detalle"))
                setConfig("parada_detalle", json.getLong("parada_detalle"));
            // Stored as-is; server_url and config_url are not changed by this key.
            if (json.has("server_ip"))
                setConfig("server_ip", json.getString("server_ip"));

            Log.d(TAG, "Configuración actualizada desde servidor");
        } catch (Exception e) {
            Log.e(TAG, "Error actualizando config desde JSON", e);
        }
    }

    // ==================== Clase de datos ====================

    /**
     * Clase para representar una ubicación
     */
    public static class LocationData {
        /**
         * The location row id, the value markAsSent expects back.
         */
        public long id;
        public double latitude;
        public double longitude;
        public float accuracy;
        public float speed;
        public float heading;
        public double altitude;
        /**
         * Copied from whatever value the caller passed to saveLocation.
         */
        public long timestamp;
        public int battery = -1;  // -1 si no se guardó
        /**
         * null when the row was saved without network data.
         */
        public String netType;
        public String netName;
        public int signal = -1;   // -1 si no se guardó
        public int forced = 0;    // 1 = ubicación forzada
    }
}
