/*
 * Stores drone tracker positions, per-tracker point histories, a username and password, and
 * key/value settings in one SQLite database reached through a single shared helper instance. Many
 * public methods put their SQL in a lambda and pass it to executeReadOperation or
 * executeWriteOperation. These open the database through the overridden getters, switch to an
 * in-memory database when the file cannot be opened, and turn a missing database or an exception
 * into a null result. Tracker rows are also mirrored in an in-memory list that reads refill from
 * the table at most once a minute unless forced; addTracker, clearAllTrackers and saveTrackers
 * change or invalidate that list alongside the table. Settings methods keep one row per key,
 * updating the row when the key is present and inserting it otherwise.
 */
package com.dravitra.plugin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.atakmap.android.maps.MapView;
import com.atakmap.coremap.io.IOProviderFactory;
import com.atakmap.coremap.log.Log;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton helper: the constructor is private, so callers obtain the one instance through
 * getInstance and share its connection, its cache and its lock.
 */
public class DBHandler extends SQLiteOpenHelper {

    private static final String TAG = "DBHandler";
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "trackers_db";
    /**
     * SQLite treats this name as a private database that lives only as long as its connection, so
     * anything written after a fallback is lost once that connection closes.
     */
    private static final String MEMORY_DB_URI = ":memory:";
    /**
     * Guards both database getters and closeDatabase, so opening, falling back and closing do not
     * interleave across threads; Java monitors are reentrant, which lets getReadableDatabase call
     * getWritableDatabase while already holding it.
     */
    private final Object dbLock = new Object();
    /**
     * Created on the first failed writable open and then reused, so each later fallback sees the
     * same tables and rows.
     */
    private SQLiteDatabase memoryDb; // in-memory fallback, kept so that what is written there can be read back

    /**
     * Position rows, one per insert; tracker_id has no unique constraint, so the same tracker can
     * appear in several rows.
     */
    private static final String TABLE_TRACKERS = "trackers";
    private static final String KEY_ID = "id";
    private static final String KEY_TRACKER_ID = "tracker_id";
    private static final String KEY_NAME = "name";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";
    private static final String KEY_ALTITUDE = "altitude";
    private static final String KEY_SPEED = "speed";
    private static final String KEY_HEADING = "heading";
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_BATTERY = "battery";

    /**
     * Point history: each row holds one JSON point object as text, the tracker id it belongs to
     * and a timestamp string that the readers sort on.
     */
    private static final String TABLE_POINTS = "tracker_points";
    private static final String KEY_POINT_ID = "id";
    private static final String KEY_POINT_TRACKER_ID = "tracker_id";
    private static final String KEY_POINT_DATA = "point_data";
    private static final String KEY_POINT_TIMESTAMP = "timestamp";

    // Cache for tracker records
    private final List<TrackerRecord> trackerCache = new ArrayList<>();
    /**
     * Epoch milliseconds of the last refill from the table; zero makes the next read refill, which
     * saveTrackers relies on.
     */
    private long lastCacheUpdate = 0;
    private static final long CACHE_UPDATE_INTERVAL = 60000; // 1 minute cache time

    // User credentials table
    private static final String TABLE_CREDENTIALS = "credentials";
    /**
     * The credentials table holds one row in practice, because both save methods delete every row
     * before inserting and the readers take the first row returned.
     */
    private static final String KEY_CREDENTIAL_ID = "id";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";

    // SimpleDateFormat is not thread-safe, so each thread has its own
    private static final ThreadLocal<SimpleDateFormat> DATE_FORMAT = ThreadLocal.withInitial(() ->
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US));

    /**
     * Built lazily by getInstance and set back to null by releaseInstance, so the next getInstance
     * call constructs a fresh helper.
     */
    private static DBHandler instance;

    /**
     * Synchronized so two threads calling at the same time cannot each construct a helper; the
     * first call needs MapView to be available, because the constructor takes its context from
     * there.
     */
    public static synchronized DBHandler getInstance() {
        if (instance == null) {
            instance = new DBHandler();
        }
        return instance;
    }

    private DBHandler() {
        // SQLiteOpenHelper does not open the file here; the file is created or opened on the first
        // getter call, and onCreate runs at that point when the database is new.
        super(MapView.getMapView().getContext(), DATABASE_NAME, null, DATABASE_VERSION);
        Log.d(TAG, "Database initialized with MapView context");
        try {
            // Ensure the database directory exists
            File dbFile = MapView.getMapView().getContext().getDatabasePath(DATABASE_NAME);
            // getDatabasePath only builds a path, so the parent directory may not exist yet; it is
            // created here before SQLite tries to write the file into it.
            File dbDir = dbFile.getParentFile();
            if (dbDir != null && !dbDir.exists()) {
                boolean created = dbDir.mkdirs();
                Log.d(TAG, "Database directory created: " + created);
            }
        } catch (Exception e) {
            // A failure here is only logged; if the later open fails as a result, the getters fall
            // back to the in-memory database.
            Log.e(TAG, "Error creating database directory", e);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order matters to exportCsv, which reads columns by position: id is 0, tracker_id
        // is 1, and so on through battery at 9.
        String CREATE_TRACKERS_TABLE = "CREATE TABLE " + TABLE_TRACKERS + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_TRACKER_ID + " TEXT,"
                + KEY_NAME + " TEXT,"
                + KEY_LATITUDE + " REAL,"
                + KEY_LONGITUDE + " REAL,"
                + KEY_ALTITUDE + " REAL,"
                + KEY_SPEED + " REAL,"
                + KEY_HEADING + " REAL,"
                + KEY_TIMESTAMP + " TEXT,"
                + KEY_BATTERY + " INTEGER" + ")";
        db.execSQL(CREATE_TRACKERS_TABLE);

        // Same definition as in ensureTrackerPointsTable, so a table created by either path has
        // the same columns.
        String CREATE_POINTS_TABLE = "CREATE TABLE " + TABLE_POINTS + "("
                + KEY_POINT_ID + " INTEGER PRIMARY KEY,"
                + KEY_POINT_TRACKER_ID + " TEXT,"
                + KEY_POINT_DATA + " TEXT,"
                + KEY_POINT_TIMESTAMP + " TEXT" + ")";
        db.execSQL(CREATE_POINTS_TABLE);

        String CREATE_CREDENTIALS_TABLE = "CREATE TABLE " + TABLE_CREDENTIALS + "("
                + KEY_CREDENTIAL_ID + " INTEGER PRIMARY KEY,"
                + KEY_USERNAME + " TEXT,"
                + KEY_PASSWORD + " TEXT" + ")";
        db.execSQL(CREATE_CREDENTIALS_TABLE);

        // Also create the settings table here
        String CREATE_SETTINGS_TABLE = "CREATE TABLE settings (" +
                "key TEXT PRIMARY KEY," +
                "value TEXT)";
        // key is the primary key, so each setting can have at most one row; the save methods check
        // for the key and then update or insert.
        db.execSQL(CREATE_SETTINGS_TABLE);

        Log.d(TAG, "Database tables created");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading drops every table, credentials and settings included, and recreates them
        // empty; with DATABASE_VERSION at 1 this only runs once that constant is raised.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRACKERS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_POINTS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CREDENTIALS);
        db.execSQL("DROP TABLE IF EXISTS settings");
        onCreate(db);
    }

    // Override getReadableDatabase to handle potential errors
    @Override
    public SQLiteDatabase getReadableDatabase() {
        // Returns the disk database, else whatever the writable getter can provide, else null;
        // callers must handle null.
        SQLiteDatabase db = null;
        synchronized (dbLock) {
            try {
                // SQLiteOpenHelper opens the file on first use and hands back its cached
                // connection afterwards.
                db = super.getReadableDatabase();
                Log.d(TAG, "Got readable database");
            } catch (Exception e) {
                Log.e(TAG, "Error opening readable database", e);
                try {
                    // Try to get the in-memory database as fallback
                    Log.d(TAG, "Falling back to in-memory database");
                    // Re-enters dbLock on the same thread; getWritableDatabase retries the disk
                    // open once more and only then hands out memoryDb.
                    return getWritableDatabase();
                } catch (Exception e2) {
                    Log.e(TAG, "Error creating in-memory database", e2);
                    // Null tells executeReadOperation and the direct callers that no database
                    // could be opened at all.
                    return null;
                }
            }
        }
        return db;
    }

    // Override getWritableDatabase to handle potential errors
    @Override
    public SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = null;
        synchronized (dbLock) {
            try {
                db = super.getWritableDatabase();
                Log.d(TAG, "Got writable database");
            } catch (Exception e) {
                Log.e(TAG, "Error opening writable database", e);
                try {
                    // Try to get an in-memory database as fallback
                    Log.d(TAG, "Falling back to in-memory database");
                    // The in-memory database is not managed by the helper's open logic, so
                    // onCreate is called directly to give it the same four tables.
                    if (memoryDb == null) {
                        memoryDb = SQLiteDatabase.openDatabase(MEMORY_DB_URI, null,
                                SQLiteDatabase.CREATE_IF_NECESSARY);
                        // Call onCreate to ensure tables exist
                        onCreate(memoryDb);
                    }
                    // The same in-memory connection is returned on every later fallback, so a row
                    // written through one call can be read by the next.
                    return memoryDb;
                } catch (Exception e2) {
                    Log.e(TAG, "Error creating in-memory database", e2);
                    return null;
                }
            }
        }
        return db;
    }

    // Helper interface for database operations
    public interface ReadOperation<T> {
        T execute(SQLiteDatabase db);
    }

    /**
     * Read and write callbacks have the same shape; the choice only decides which getter the
     * wrapper opens the database with.
     */
    public interface WriteOperation<T> {
        T execute(SQLiteDatabase db);
    }

    // Execute a read operation safely
    public <T> T executeReadOperation(ReadOperation<T> operation) {
        // Returns the callback's result, or null when no database could be opened or the callback
        // threw; the callbacks in this class catch their own exceptions and return their own
        // defaults, so a null result mostly means the open failed.
        try {
            SQLiteDatabase db = getReadableDatabase();
            if (db == null) {
                Log.e(TAG, "Could not get readable database");
                return null;
            }
            return operation.execute(db);
        } catch (Exception e) {
            Log.e(TAG, "Error executing read operation", e);
            return null;
        }
    }

    // Execute a write operation safely
    public <T> T executeWriteOperation(WriteOperation<T> operation) {
        // Same contract as executeReadOperation, but opens through getWritableDatabase, which is
        // the one that falls back to memoryDb.
        try {
            SQLiteDatabase db = getWritableDatabase();
            if (db == null) {
                Log.e(TAG, "Could not get writable database");
                return null;
            }
            return operation.execute(db);
        } catch (Exception e) {
            Log.e(TAG, "Error executing write operation", e);
            return null;
        }
    }

    // Get latest tracker records with caching
    public List<TrackerRecord> getLatestTrackerRecords(boolean forceRefresh) {
        // Refills when forced, when the cache is empty, or when more than CACHE_UPDATE_INTERVAL
        // has passed: with lastCacheUpdate at 10,000 and the clock at 75,000, the gap of 65,000
        // exceeds 60,000 and the table is re-read, while at 50,000 the gap of 40,000 serves the
        // cached list.
        long currentTime = System.currentTimeMillis();
        
        // Check if we need to update the cache
        if (forceRefresh || trackerCache.isEmpty() || (currentTime - lastCacheUpdate) > CACHE_UPDATE_INTERVAL) {
            List<TrackerRecord> newRecords = executeReadOperation(db -> {
                List<TrackerRecord> records = new ArrayList<>();
                // Sorting the timestamp text gives newest first because the stored pattern has
                // fixed widths and runs from year down to second, so text order matches time
                // order.
                String selectQuery = "SELECT * FROM " + TABLE_TRACKERS + " ORDER BY " + KEY_TIMESTAMP + " DESC";
                
                try {
                    Cursor cursor = db.rawQuery(selectQuery, null);
                    if (cursor.moveToFirst()) {
                        do {
                            TrackerRecord tracker = new TrackerRecord();
                            // Columns are looked up by name here, unlike exportCsv, so this loop
                            // does not depend on the column order in onCreate.
                            tracker.setTrackerId(cursor.getString(cursor.getColumnIndex(KEY_TRACKER_ID)));
                            tracker.setName(cursor.getString(cursor.getColumnIndex(KEY_NAME)));
                            tracker.setLatitude(cursor.getDouble(cursor.getColumnIndex(KEY_LATITUDE)));
                            tracker.setLongitude(cursor.getDouble(cursor.getColumnIndex(KEY_LONGITUDE)));
                            tracker.setAltitude(cursor.getDouble(cursor.getColumnIndex(KEY_ALTITUDE)));
                            tracker.setSpeed(cursor.getDouble(cursor.getColumnIndex(KEY_SPEED)));
                            tracker.setHeading(cursor.getDouble(cursor.getColumnIndex(KEY_HEADING)));
                            
                            String timestampStr = cursor.getString(cursor.getColumnIndex(KEY_TIMESTAMP));
                            try {
                                // DATE_FORMAT.get() returns this thread's formatter; a null or
                                // malformed string makes parse throw, and the record gets the
                                // current time instead of being dropped.
                                Date timestamp = DATE_FORMAT.get().parse(timestampStr);
                                tracker.setTimestamp(timestamp);
                            } catch (Exception e) {
                                Log.e(TAG, "Error parsing timestamp: " + timestampStr, e);
                                tracker.setTimestamp(new Date());
                            }
                            
                            tracker.setBattery(cursor.getInt(cursor.getColumnIndex(KEY_BATTERY)));
                            records.add(tracker);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                    return records;
                } catch (Exception e) {
                    Log.e(TAG, "Error updating cache from database", e);
                    // A failed query yields an empty list, and assigning it below empties the
                    // cache.
                    return new ArrayList<>();
                }
            });
            
            // Update cache
            synchronized (trackerCache) {
                // Clearing and refilling inside the lock means a reader copying the list under the
                // same lock sees either the old contents or the new ones, never half of each.
                trackerCache.clear();
                trackerCache.addAll(newRecords);
                // The stamp is the time read before the query ran, so the next one-minute window
                // starts from then.
                lastCacheUpdate = currentTime;
            }
        }
        
        // Return copy of cached records
        synchronized (trackerCache) {
            // Callers get a copy, so they can modify their list without touching the cache, and
            // later cache changes do not show up in lists already returned.
            return new ArrayList<>(trackerCache);
        }
    }

    // Convenience method that uses cache by default
    public List<TrackerRecord> getLatestTrackerRecords() {
        // Serves the cached list unless it is empty or more than a minute old.
        return getLatestTrackerRecords(false);
    }

    // Add tracker with in-memory cache update
    public void addTracker(TrackerRecord tracker) {
        // First update the in-memory cache
        synchronized (trackerCache) {
            // The record is appended at the end of the cache, whereas a refill orders by newest
            // timestamp first, and it stays cached even if the insert below fails, until the next
            // refill replaces the list.
            trackerCache.add(tracker);
        }
        
        // Then persist to database
        executeWriteOperation(db -> {
            try {
                ContentValues values = new ContentValues();
                values.put(KEY_TRACKER_ID, tracker.getTrackerId());
                values.put(KEY_NAME, tracker.getName());
                values.put(KEY_LATITUDE, tracker.getLatitude());
                values.put(KEY_LONGITUDE, tracker.getLongitude());
                values.put(KEY_ALTITUDE, tracker.getAltitude());
                values.put(KEY_SPEED, tracker.getSpeed());
                values.put(KEY_HEADING, tracker.getHeading());
                // A null timestamp makes format throw; the catch then returns false and no row is
                // written, while the record is still in the cache.
                values.put(KEY_TIMESTAMP, DATE_FORMAT.get().format(tracker.getTimestamp()));
                values.put(KEY_BATTERY, tracker.getBattery());
                
                // id is left out of the values, so SQLite assigns it as the INTEGER PRIMARY KEY.
                db.insert(TABLE_TRACKERS, null, values);
                Log.d(TAG, "Added tracker to database: " + tracker.getTrackerId());
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Error adding tracker to database", e);
                return false;
            }
        });
    }

    // Clear all trackers with cache clearing
    public void clearAllTrackers() {
        // Clear in-memory cache
        synchronized (trackerCache) {
            // lastCacheUpdate is left alone, but an empty cache already forces a refill on the
            // next read.
            trackerCache.clear();
        }
        
        // Clear from database
        executeWriteOperation(db -> {
            try {
                // Null where arguments delete every row in trackers; tracker_points rows stay.
                db.delete(TABLE_TRACKERS, null, null);
                Log.d(TAG, "Cleared all trackers from database");
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Error clearing trackers from database", e);
                return false;
            }
        });
    }

    // Export to CSV with safe database access
    public boolean exportCsv() {
        // The export goes under the external storage root; the directory is checked and created
        // through IOProviderFactory rather than File methods.
        File path = new File(Environment.getExternalStorageDirectory().getPath() + "/atak/drone_spices");
        if (!IOProviderFactory.exists(path)) {
            IOProviderFactory.mkdir(path);
        }
        
        // The millisecond suffix gives each export a new file name instead of overwriting an
        // earlier one.
        String fileName = path.getPath() + "/drone_spices_" + System.currentTimeMillis() + ".csv";
        // If the getter returns null, rawQuery in the resource list throws and the catch returns
        // false; try-with-resources closes the writer and cursor on every path.
        SQLiteDatabase db = getWritableDatabase();
        try (CSVWriter writer = new CSVWriter(new FileWriter(fileName));
             Cursor c = db.rawQuery("SELECT * FROM " + TABLE_TRACKERS, null)) {
            
            // The header row uses the column names, in the same order as the values written for
            // each row.
            writer.writeNext(new String[] {
                    KEY_TRACKER_ID, KEY_NAME, KEY_LATITUDE, KEY_LONGITUDE,
                    KEY_ALTITUDE, KEY_SPEED, KEY_HEADING, KEY_TIMESTAMP, KEY_BATTERY
            });
            
            if (c.moveToFirst()) {
                do {
                    // Columns are read by position in onCreate's order, skipping id at 0; adding
                    // or reordering columns there changes which value lands in each CSV field.
                    String trackerId = c.getString(1);
                    String name = c.getString(2);
                    Double latitude = c.getDouble(3);
                    Double longitude = c.getDouble(4);
                    Double altitude = c.getDouble(5);
                    Double speed = c.getDouble(6);
                    Double heading = c.getDouble(7);
                    // The timestamp is exported as the stored text, without parsing it.
                    String timestamp = c.getString(8);
                    Integer battery = c.getInt(9);
                    
                    writer.writeNext(new String[] {
                            trackerId, name, String.valueOf(latitude), String.valueOf(longitude),
                            String.valueOf(altitude), String.valueOf(speed), String.valueOf(heading),
                            timestamp, String.valueOf(battery)
                    });
                } while (c.moveToNext());
            }
            // true is returned only after every row has been written; closing the writer
            // afterwards flushes the file.
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to export CSV", e);
            return false;
        }
    }

    // Method to get context safely
    private Context getContext() {
        return MapView.getMapView().getContext();
    }

    // Save user credentials
    public void saveCredentials(String username, String password) {
        // Replaces any stored row with one holding the given username and password; the delete and
        // the insert run without a transaction.
        executeWriteOperation(db -> {
            try {
                ContentValues values = new ContentValues();
                values.put(KEY_USERNAME, username);
                values.put(KEY_PASSWORD, password);
                
                // Delete existing credentials if any
                db.delete(TABLE_CREDENTIALS, null, null);
                
                // Insert new credentials
                db.insert(TABLE_CREDENTIALS, null, values);
                Log.d(TAG, "Saved credentials");
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Error saving credentials", e);
                return false;
            }
        });
    }

    // Get saved credentials
    public String[] getCredentials() {
        // Filled from inside the lambda, whose 1 or 0 is discarded; both entries stay null when
        // there is no row, when the query fails, or when no database opens.
        String[] credentials = new String[2];
        
        executeReadOperation(db -> {
            try {
                Cursor cursor = db.query(TABLE_CREDENTIALS,
                        new String[]{KEY_USERNAME, KEY_PASSWORD},
                        null, null, null, null, null);
                
                if (cursor != null && cursor.moveToFirst()) {
                    credentials[0] = cursor.getString(0); // username
                    credentials[1] = cursor.getString(1); // password
                }
                if (cursor != null) cursor.close();
                return 1;
            } catch (Exception e) {
                Log.e(TAG, "Error getting credentials", e);
                return 0;
            }
        });
        
        return credentials;
    }

    // Check if API credentials exist
    public boolean hasApiCredentials() {
        // LIMIT 1 makes the count either 0 or 1, and a null from the wrapper, meaning no database,
        // counts as no credentials.
        Integer result = executeReadOperation(db -> {
            try {
                String query = "SELECT * FROM " + TABLE_CREDENTIALS + " LIMIT 1";
                Cursor cursor = db.rawQuery(query, null);
                int count = cursor.getCount();
                cursor.close();
                return count;
            } catch (Exception e) {
                Log.e(TAG, "Error checking API credentials", e);
                return 0;
            }
        });
        
        return (result != null && result > 0);
    }

    // Save API credentials
    public void saveApiCredentials(String username, String password) {
        // Writes the same table as saveCredentials, so whichever of the two runs last decides what
        // the getters return.
        executeWriteOperation(db -> {
            try {
                // Delete existing API credentials
                db.delete(TABLE_CREDENTIALS, null, null);
                
                // Insert new credentials
                ContentValues values = new ContentValues();
                values.put(KEY_USERNAME, username);
                values.put(KEY_PASSWORD, password);
                db.insert(TABLE_CREDENTIALS, null, values);
                Log.d(TAG, "Saved API credentials");
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Error saving API credentials", e);
                return false;
            }
        });
    }

    // Get API username
    public String getApiUsername() {
        // Returns an empty string when there is no row or the query fails, but null when the
        // wrapper could not open a database.
        String result = executeReadOperation(db -> {
            String username = "";
            try {
                // The query has no ORDER BY and takes whatever row comes first; the save methods
                // leave a single row, so that is the last one saved.
                String query = "SELECT " + KEY_USERNAME + " FROM " + TABLE_CREDENTIALS + " LIMIT 1";
                Cursor cursor = db.rawQuery(query, null);
                if (cursor.moveToFirst()) {
                    username = cursor.getString(0);
                }
                cursor.close();
                return username;
            } catch (Exception e) {
                Log.e(TAG, "Error getting API username", e);
                return "";
            }
        });
        
        return result;
    }

    // Get API password
    public String getApiPassword() {
        // Same empty-string and null rules as getApiUsername, reading the password column instead.
        String result = executeReadOperation(db -> {
            String password = "";
            try {
                String query = "SELECT " + KEY_PASSWORD + " FROM " + TABLE_CREDENTIALS + " LIMIT 1";
                Cursor cursor = db.rawQuery(query, null);
                if (cursor.moveToFirst()) {
                    password = cursor.getString(0);
                }
                cursor.close();
                return password;
            } catch (Exception e) {
                Log.e(TAG, "Error getting API password", e);
                return "";
            }
        });
        
        return result;
    }

    // Save refresh interval
    public void saveRefreshInterval(String interval) {
        // The interval is stored exactly as the text given, with no check that it holds a number.
        executeWriteOperation(db -> {
            try {
                // Stored in the key/value settings table
                ContentValues values = new ContentValues();
                values.put("value", interval);
                
                // Check if record exists
                Cursor cursor = db.query("settings",
                        new String[]{"value"},
                        "key=?",
                        new String[]{"refresh_interval"},
                        null, null, null);
                
                // A count above zero means the key already has its single row, so only value is
                // updated; otherwise key is added to the same values and a new row is inserted.
                if (cursor != null && cursor.getCount() > 0) {
                    // Update existing
                    db.update("settings", values, "key=?", new String[]{"refresh_interval"});
                } else {
                    // Insert new
                    values.put("key", "refresh_interval");
                    db.insert("settings", null, values);
                }
                if (cursor != null) cursor.close();
                
                Log.d(TAG, "Saved refresh interval: " + interval);
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Error saving refresh interval", e);
                return false;
            }
        });
    }

    // Get refresh interval
    public String getRefreshInterval() {
        // Returns null when the key has no row, when the query fails, or when no database opens,
        // so callers need their own default.
        String result = executeReadOperation(db -> {
            try {
                Cursor cursor = db.query("settings",
                        new String[]{"value"},
                        "key=?",
                        new String[]{"refresh_interval"},
                        null, null, null);
                
                String interval = null;
                if (cursor != null && cursor.moveToFirst()) {
                    interval = cursor.getString(0);
                }
                if (cursor != null) cursor.close();
                
                Log.d(TAG, "Retrieved refresh interval: " + interval);
                return interval;
            } catch (Exception e) {
                Log.e(TAG, "Error getting refresh interval", e);
                return null;
            }
        });
        
        return result;
    }

    // Save marker stale time (in minutes)
    public void saveMarkerStaleTime(int minutes) {
        executeWriteOperation(db -> {
            try {
                // Stored in the key/value settings table
                ContentValues values = new ContentValues();
                // Minutes are stored as decimal text, so 15 becomes "15", which getMarkerStaleTime
                // parses back.
                values.put("value", String.valueOf(minutes));
                
                // Check if record exists
                Cursor cursor = db.query("settings",
                        new String[]{"value"},
                        "key=?",
                        new String[]{"marker_stale_time"},
                        null, null, null);
                
                if (cursor != null && cursor.getCount() > 0) {
                    // Update existing
                    db.update("settings", values, "key=?", new String[]{"marker_stale_time"});
                } else {
                    // Insert new
                    values.put("key", "marker_stale_time");
                    db.insert("settings", null, values);
                }
                if (cursor != null) cursor.close();
                
                Log.d(TAG, "Saved marker stale time: " + minutes + " minutes");
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Error saving marker stale time", e);
                return false;
            }
        });
    }

    // Get marker stale time
    public int getMarkerStaleTime() {
        // Every failure path here ends in 0, so callers cannot tell a stored 0 from a missing or
        // unreadable value.
        Integer result = executeReadOperation(db -> {
            try {
                Cursor cursor = db.query("settings",
                        new String[]{"value"},
                        "key=?",
                        new String[]{"marker_stale_time"},
                        null, null, null);
                
                int minutes = 0; // Default to 0
                if (cursor != null && cursor.moveToFirst()) {
                    try {
                        // A stored value that is not an integer, such as "15m", or a null value
                        // makes parseInt throw NumberFormatException, which leaves minutes at 0.
                        minutes = Integer.parseInt(cursor.getString(0));
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "Error parsing marker stale time", e);
                    }
                }
                if (cursor != null) cursor.close();
                
                Log.d(TAG, "Retrieved marker stale time: " + minutes + " minutes");
                return minutes;
            } catch (Exception e) {
                Log.e(TAG, "Error getting marker stale time", e);
                return 0;
            }
        });
        
        // A null result, meaning no database could be opened, also becomes 0.
        return result != null ? result : 0;
    }

    // Ensure the settings table exists
    public void ensureSettingsTable() {
        executeWriteOperation(db -> {
            try {
                // Check if table exists
                String query = "SELECT name FROM sqlite_master WHERE type='table' AND name='settings'";
                Cursor cursor = db.rawQuery(query, null);
                // sqlite_master lists the schema, so a returned row means settings exists and
                // creation only runs when the count is 0.
                boolean tableExists = cursor.getCount() > 0;
                cursor.close();
                
                if (!tableExists) {
                    // Create table
                    Log.d(TAG, "Creating settings table");
                    // Same definition as in onCreate, so the table matches whichever path created
                    // it.
                    String CREATE_SETTINGS_TABLE = "CREATE TABLE settings (" +
                            "key TEXT PRIMARY KEY," +
                            "value TEXT)";
                    db.execSQL(CREATE_SETTINGS_TABLE);
                }
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Error ensuring settings table exists", e);
                return false;
            }
        });
    }

    // Method to create tracker points table if not exists
    public void ensureTrackerPointsTable() {
        executeWriteOperation(db -> {
            try {
                // Check if table exists
                String query = "SELECT name FROM sqlite_master WHERE type='table' AND name='" + TABLE_POINTS + "'";
                Cursor cursor = db.rawQuery(query, null);
                boolean tableExists = cursor.getCount() > 0;
                cursor.close();

                if (!tableExists) {
                    // Create table
                    Log.d(TAG, "Creating tracker_points table");
                    String CREATE_POINTS_TABLE = "CREATE TABLE " + TABLE_POINTS + "("
                            + KEY_POINT_ID + " INTEGER PRIMARY KEY,"
                            + KEY_POINT_TRACKER_ID + " TEXT,"
                            + KEY_POINT_DATA + " TEXT,"
                            + KEY_POINT_TIMESTAMP + " TEXT" + ")";
                    db.execSQL(CREATE_POINTS_TABLE);
                }
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Error ensuring tracker_points table exists", e);
                return false;
            }
        });
    }
    // Replace all stored trackers with the given list
    public void saveTrackers(List<TrackerRecord> trackers) {
        executeWriteOperation(db -> {
            try {
                // The delete and all the inserts commit together; if anything throws,
                // endTransaction runs without setTransactionSuccessful, rolls back, and the
                // earlier rows remain.
                db.beginTransaction();
                try {
                    // Every existing tracker row is removed first, so after a commit the table
                    // holds exactly the given list.
                    db.delete(TABLE_TRACKERS, null, null);
                    for (TrackerRecord tracker : trackers) {
                        ContentValues values = new ContentValues();
                        values.put(KEY_TRACKER_ID, tracker.getTrackerId());
                        values.put(KEY_NAME, tracker.getName());
                        values.put(KEY_LATITUDE, tracker.getLatitude());
                        values.put(KEY_LONGITUDE, tracker.getLongitude());
                        values.put(KEY_ALTITUDE, tracker.getAltitude());
                        values.put(KEY_SPEED, tracker.getSpeed());
                        values.put(KEY_HEADING, tracker.getHeading());
                        
                        // Unlike addTracker, a missing timestamp is replaced with the current time
                        // instead of failing the write.
                        if (tracker.getTimestamp() != null) {
                            values.put(KEY_TIMESTAMP, DATE_FORMAT.get().format(tracker.getTimestamp()));
                        } else {
                            values.put(KEY_TIMESTAMP, DATE_FORMAT.get().format(new Date()));
                        }
                        
                        values.put(KEY_BATTERY, tracker.getBattery());
                        db.insert(TABLE_TRACKERS, null, values);
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                Log.d(TAG, "Saved " + trackers.size() + " trackers to database");
                // With lastCacheUpdate at 0, the current time minus 0 exceeds the 60,000 ms
                // interval, so the next plain read re-queries; the cached list itself is unchanged
                // until then.
                lastCacheUpdate = 0; // the cache is refreshed on the next read
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Error saving trackers to database", e);
                return false;
            }
        });
    }

    // Save points for tracker
    public boolean saveTrackerPoints(String trackerId, JSONArray points) {
        return executeWriteOperation(db -> {
            try {
                // Runs before beginTransaction through its own write wrapper, re-entering dbLock
                // on the same thread, so the table exists before the delete and inserts.
                ensureTrackerPointsTable(); // Ensure table exists
                db.beginTransaction();
                try {
                    // Delete old points for this tracker
                    db.delete(TABLE_POINTS, KEY_POINT_TRACKER_ID + " = ?", new String[] {trackerId});
                    
                    // Insert new points
                    for (int i = 0; i < points.length(); i++) {
                        // getJSONObject throws when an element is not an object; that stops the
                        // loop, the transaction rolls back, and the tracker keeps its old points.
                        JSONObject point = points.getJSONObject(i);
                        ContentValues values = new ContentValues();
                        values.put(KEY_POINT_TRACKER_ID, trackerId);
                        values.put(KEY_POINT_DATA, point.toString());
                        
                        // Extract timestamp from recordedAt field
                        String timestamp = point.optString("recordedAt", "");
                        // A point with no recordedAt, or an empty one, gets the current time in
                        // the yyyy-MM-dd HH:mm:ss pattern; a given recordedAt is stored as it is,
                        // and the readers compare these strings as text.
                        if (timestamp.isEmpty()) {
                            timestamp = DATE_FORMAT.get().format(new Date());
                        }
                        values.put(KEY_POINT_TIMESTAMP, timestamp);
                        
                        db.insert(TABLE_POINTS, null, values);
                    }
                    
                    db.setTransactionSuccessful();
                    Log.d(TAG, "Saved " + points.length() + " points for tracker " + trackerId);
                    // true is returned before the finally block, and endTransaction then commits
                    // because setTransactionSuccessful has already been called.
                    return true;
                } finally {
                    db.endTransaction();
                }
            } catch (Exception e) {
                Log.e(TAG, "Error saving points for tracker " + trackerId, e);
                return false;
            }
        });
    }

    // Get points for tracker
    public JSONArray getTrackerPoints(String trackerId) {
        // Returns points newest first by timestamp text; a row whose stored JSON does not parse is
        // skipped and logged rather than failing the read. Null means the query failed or no
        // database opened, while an empty array means the id has no points.
        return executeReadOperation(db -> {
            try {
                // The nested wrapper call re-enters dbLock, so the table exists before the query
                // even on a database that lacks it.
                ensureTrackerPointsTable(); // Ensure table exists
                
                Cursor cursor = db.query(
                    TABLE_POINTS,
                    new String[] {KEY_POINT_DATA},
                    KEY_POINT_TRACKER_ID + " = ?",
                    new String[] {trackerId},
                    null,
                    null,
                    KEY_POINT_TIMESTAMP + " DESC"
                );

                JSONArray points = new JSONArray();
                if (cursor.moveToFirst()) {
                    do {
                        String pointData = cursor.getString(cursor.getColumnIndex(KEY_POINT_DATA));
                        try {
                            JSONObject point = new JSONObject(pointData);
                            points.put(point);
                        } catch (JSONException e) {
                            Log.e(TAG, "Error parsing point data: " + pointData, e);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
                Log.d(TAG, "Retrieved " + points.length() + " points for tracker " + trackerId);
                return points;
            } catch (Exception e) {
                Log.e(TAG, "Error getting points for tracker " + trackerId, e);
                return null;
            }
        });
    }

    /**
     * Runs the same query as getTrackerPoints with a limit of 1, so it returns only the point
     * whose timestamp text sorts highest; it returns null when there is no point, when that
     * point's JSON does not parse, or when the query fails.
     */
    public JSONObject getLatestTrackerPoint(String trackerId) {
        return executeReadOperation(db -> {
            try {
                ensureTrackerPointsTable(); // Ensure table exists

                Cursor cursor = db.query(
                    TABLE_POINTS,
                    new String[] {KEY_POINT_DATA},
                    KEY_POINT_TRACKER_ID + " = ?",
                    new String[] {trackerId},
                    null, null,
                    KEY_POINT_TIMESTAMP + " DESC",
                    "1" // LIMIT 1 - get only the latest point
                );

                JSONObject point = null;
                if (cursor.moveToFirst()) {
                    String pointData = cursor.getString(cursor.getColumnIndex(KEY_POINT_DATA));
                    try {
                        point = new JSONObject(pointData);
                        Log.d(TAG, "Retrieved latest point for tracker " + trackerId);
                    } catch (JSONException e) {
                        Log.e(TAG, "Error parsing point data: " + pointData, e);
                    }
                } else {
                    Log.d(TAG, "No points found for tracker " + trackerId);
                }
                cursor.close();
                return point;
            } catch (Exception e) {
                Log.e(TAG, "Error getting latest point for tracker " + trackerId, e);
                return null;
            }
        });
    }

    // Delete points for tracker
    public void deleteTrackerPoints(String trackerId) {
        executeWriteOperation(db -> {
            try {
                // Removes only this tracker's points and leaves its tracker rows; unlike the point
                // readers it does not call ensureTrackerPointsTable, so a missing table makes
                // delete throw and the catch returns false.
                db.delete(TABLE_POINTS, KEY_POINT_TRACKER_ID + " = ?", new String[] {trackerId});
                Log.d(TAG, "Deleted points for tracker: " + trackerId);
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Error deleting tracker points", e);
                return false;
            }
        });
    }

    // Clear all points
    public void clearAllTrackerPoints() {
        executeWriteOperation(db -> {
            try {
                // Null where arguments remove every point row for every tracker.
                db.delete(TABLE_POINTS, null, null);
                Log.d(TAG, "Cleared all tracker points");
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Error clearing tracker points", e);
                return false;
            }
        });
    }

    /**
     * Releases any database resources held by this instance
     */
    public void closeDatabase() {
        // Held under dbLock so the close does not overlap a getter that is opening the database; a
        // later getter call reopens the file.
        synchronized (dbLock) {
            try {
                Log.d(TAG, "Closing database connections");
                super.close();
            } catch (Exception e) {
                Log.e(TAG, "Error closing database", e);
            }
        }
    }

    /**
     * Closes the database and clears the static instance
     * so it can be recreated with a valid context
     */
    public static void releaseInstance() {
        // After this, getInstance constructs a new helper, which reads the MapView context again.
        if (instance != null) {
            instance.closeDatabase();
            instance = null;
            Log.d(TAG, "Released DBHandler static instance");
        }
    }

    /**
     * Update only the name field of a tracker
     */
    public void updateTrackerTags(TrackerRecord record) {
        // Writes getNameTag into the name column of every row with this tracker id, since
        // tracker_id is not unique; the cache is not updated, so readers see the new name after
        // the next refill. This bypasses the wrappers, so a null database surfaces as an exception
        // that is only logged.
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_NAME, record.getNameTag());
            
            // Update the record in the database
            db.update(TABLE_TRACKERS, values, KEY_TRACKER_ID + " = ?",
                    new String[] { record.getTrackerId() });
            
            Log.d(TAG, "Updated tags for tracker: " + record.getTrackerId());
        } catch (Exception e) {
            Log.e(TAG, "Error updating tracker tags", e);
        }
    }

    /**
     * Save auto-connect preference
     */
    public void saveAutoConnectEnabled(boolean enabled) {
        try {
            // CREATE TABLE IF NOT EXISTS makes the settings table available without a separate
            // sqlite_master check before the lookup.
            SQLiteDatabase db = this.getWritableDatabase();
            // Create settings table if it doesn't exist
            db.execSQL("CREATE TABLE IF NOT EXISTS settings (key TEXT PRIMARY KEY, value TEXT)");
            
            // Check if auto-connect setting exists
            String query = "SELECT value FROM settings WHERE key = 'auto_connect_enabled'";
            Cursor cursor = db.rawQuery(query, null);
            
            ContentValues values = new ContentValues();
            // Stored as "1" or "0", and getAutoConnectEnabled treats only "1" as enabled.
            values.put("value", enabled ? "1" : "0");
            
            if (cursor != null && cursor.getCount() > 0) {
                // Update existing setting
                db.update("settings", values, "key = ?", new String[]{"auto_connect_enabled"});
            } else {
                // Insert new setting
                values.put("key", "auto_connect_enabled");
                db.insert("settings", null, values);
            }
            
            if (cursor != null) {
                cursor.close();
            }
            
            Log.d(TAG, "Saved auto-connect preference: " + enabled);
        } catch (Exception e) {
            Log.e(TAG, "Error saving auto-connect preference", e);
        }
    }

    /**
     * Get auto-connect preference
     */
    public boolean getAutoConnectEnabled() {
        // Declared outside the try so the finally block can close it on each return path.
        Cursor cursor = null;
        try {
            // Calls the overridden getter directly, so a failed disk open still falls back to
            // memory, and a null result throws into the catch, which returns false.
            SQLiteDatabase db = this.getReadableDatabase();
            // Create settings table if it doesn't exist
            db.execSQL("CREATE TABLE IF NOT EXISTS settings (key TEXT PRIMARY KEY, value TEXT)");
            
            String query = "SELECT value FROM settings WHERE key = 'auto_connect_enabled'";
            cursor = db.rawQuery(query, null);
            
            if (cursor != null && cursor.moveToFirst()) {
                String value = cursor.getString(0);
                // Any stored value other than "1" reads as false, as does a missing row.
                return "1".equals(value);
            }
            
            // Default to false if not found
            return false;
        } catch (Exception e) {
            Log.e(TAG, "Error getting auto-connect preference", e);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
