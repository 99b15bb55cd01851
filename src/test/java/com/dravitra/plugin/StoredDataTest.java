/*
 * Tests DBHandler's storage directly. It covers tracker records, read newest first, added to and
 * cleared; per-tracker JSON points; stored settings with their defaults and last-write-wins
 * updates; and CSV export to external storage. Records come from one helper that fixes position,
 * altitude and speed but varies id, name, time and battery, so each check can tell records apart
 * by those fields.
 */
package com.dravitra.plugin;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.opencsv.CSVReader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StoredDataTest extends HostedPluginBase {

    /**
     * Heading is never set here, so exported rows carry the default heading "0.0".
     */
    static TrackerRecord tracker(String id, String name, long time, int battery) {
        TrackerRecord tracker = new TrackerRecord();
        tracker.setTrackerId(id);
        tracker.setName(name);
        tracker.setLatitude(51.5);
        tracker.setLongitude(-0.12);
        tracker.setAltitude(30);
        tracker.setSpeed(12.5);
        tracker.setTimestamp(new Date(time));
        tracker.setBattery(battery);
        return tracker;
    }

    @Test
    public void trackersAreSavedAddedReadBackAndCleared() {
        DBHandler db = DBHandler.getInstance();
        db.saveTrackers(Arrays.asList(tracker("A", "Alpha", 1_000_000_000_000L, 80), tracker("B", "Bravo", 1_700_000_000_000L, 40)));

        // With true the list comes newest first: B is stamped later than A, so it comes before A.
        List<TrackerRecord> stored = db.getLatestTrackerRecords(true);
        assertEquals(Arrays.asList("B", "A"), Arrays.asList(stored.get(0).getTrackerId(), stored.get(1).getTrackerId()));
        assertEquals("Bravo", stored.get(0).getName());
        assertEquals(40, stored.get(0).getBattery());
        assertEquals(12.5, stored.get(1).getSpeed(), 1e-9);

        // addTracker adds to the stored records rather than replacing them. C has the latest time,
        // so it leads the sorted read.
        db.addTracker(tracker("C", "Charlie", 1_800_000_000_000L, 10));
        assertEquals(3, db.getLatestTrackerRecords().size());
        assertEquals("C", db.getLatestTrackerRecords(true).get(0).getTrackerId());

        db.clearAllTrackers();
        // After clearing, the read answers an empty list, not null.
        assertTrue(db.getLatestTrackerRecords(true).isEmpty());
    }

    @Test
    public void trackerPointsAreSavedReadLatestFirstAndDeleted() throws Exception {
        DBHandler db = DBHandler.getInstance();
        JSONArray points = new JSONArray()
                .put(new JSONObject().put("recordedAt", "2026-12-10T07:50:00.000Z").put("speed", 1))
                .put(new JSONObject().put("recordedAt", "2026-12-10T08:00:00.000Z").put("speed", 2));
        // The later point, at 08:00, has speed 2.
        assertTrue(db.saveTrackerPoints("A", points));

        // Index 0 holds speed 2, so points come back latest first, and getLatestTrackerPoint picks
        // that same point.
        assertEquals(2, db.getTrackerPoints("A").getJSONObject(0).getInt("speed"));
        assertEquals(2, db.getTrackerPoints("A").length());
        assertEquals(2, db.getLatestTrackerPoint("A").getInt("speed"));

        db.deleteTrackerPoints("A");
        // After deleting, getTrackerPoints answers an empty array while getLatestTrackerPoint
        // answers null.
        assertEquals(0, db.getTrackerPoints("A").length());
        assertNull(db.getLatestTrackerPoint("A"));
    }

    @Test
    public void settingsAreKept() {
        DBHandler db = DBHandler.getInstance();
        // Defaults on an empty database: no credentials, auto connect off, a null interval and a
        // stale time of 0.
        assertFalse(db.hasApiCredentials());
        assertFalse(db.getAutoConnectEnabled());
        assertNull(db.getRefreshInterval());
        assertEquals(0, db.getMarkerStaleTime());

        db.saveApiCredentials("ops", "secret");
        // saveApiCredentials and saveCredentials write the same pair. The second call therefore
        // wins for getCredentials, getApiUsername and getApiPassword alike.
        db.saveCredentials("ops2", "secret2");
        db.saveRefreshInterval("45");
        db.saveRefreshInterval("50");
        db.saveMarkerStaleTime(120);
        db.saveAutoConnectEnabled(true);

        assertTrue(db.hasApiCredentials());
        assertArrayEquals(new String[]{"ops2", "secret2"}, db.getCredentials());
        assertEquals("ops2", db.getApiUsername());
        assertEquals("secret2", db.getApiPassword());
        assertEquals("50", db.getRefreshInterval());
        assertEquals(120, db.getMarkerStaleTime());
        assertTrue(db.getAutoConnectEnabled());
    }

    @Test
    public void exportWritesTheStoredTrackersToCsv() throws Exception {
        DBHandler db = DBHandler.getInstance();
        // The comma in the name checks that the CSV writer quotes the field, so it reads back as
        // one value.
        db.saveTrackers(Arrays.asList(tracker("A", "Alpha, Lead", 1_000_000_000_000L, 80)));

        // A writable database handle stays open across the export and two later writes, and must
        // still be open afterwards.
        SQLiteDatabase inUse = db.getWritableDatabase(); // as another thread holds it
        assertTrue(db.exportCsv());
        db.updateTrackerTags(tracker("A", "Alpha", 1_000_000_000_000L, 80));
        db.saveAutoConnectEnabled(db.getAutoConnectEnabled());
        assertTrue(inUse.isOpen());

        // Export writes exactly one file under atak/drone_spices in external storage.
        File[] files = new File(Environment.getExternalStorageDirectory(), "atak/drone_spices").listFiles();
        assertEquals(1, files.length);
        try (CSVReader reader = new CSVReader(new FileReader(files[0]))) {
            List<String[]> rows = reader.readAll();
            assertEquals(Arrays.asList("tracker_id", "name", "latitude", "longitude", "altitude", "speed", "heading",
                    "timestamp", "battery"), Arrays.asList(rows.get(0)));
            // Altitude 30 is written as "30.0". The timestamp column at index 7 is not checked,
            // and battery sits at index 8.
            assertEquals(Arrays.asList("A", "Alpha, Lead", "51.5", "-0.12", "30.0", "12.5", "0.0"),
                    Arrays.asList(rows.get(1)).subList(0, 7));
            assertEquals("80", rows.get(1)[8]);
            // Two rows: the header plus the single saved tracker.
            assertEquals(2, rows.size());
        }
    }
}
