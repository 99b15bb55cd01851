/*
 * Tests paging in two places: DetectionDataManager, which serves tracker records from the database
 * ten per page, and DetectionTableFragment, which pages a list it is given and updates or inserts
 * single trackers. The database and the host come from HostedPluginBase's per-test setup.
 */
package com.dravitra.plugin;

import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.btechtak.plugin.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PagingTest extends HostedPluginBase {

    /**
     * Ids T0, T1, …, with times one second apart.
     */
    private static List<TrackerRecord> trackers(int count) {
        List<TrackerRecord> trackers = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            trackers.add(StoredDataTest.tracker("T" + i, "Tracker " + i, 1_000_000_000_000L + i * 1000L, 50));
        }
        return trackers;
    }

    @Test
    public void dataManagerGivesPagesOfTenFromTheDatabase() {
        DBHandler.getInstance().saveTrackers(trackers(23));
        DetectionDataManager pages = new DetectionDataManager(host.getPluginContext());
        TextView indicator = new TextView(host.getWindow());

        // 23 records make 10 + 10 + 3, so three pages.
        assertEquals(3, pages.getTotalPages());
        assertEquals(10, pages.getCurrentPageData().size());
        // There is no page before the first one.
        assertFalse(pages.previousPage());
        pages.updatePageIndicator(indicator);
        assertEquals("Page 1/3", indicator.getText().toString());

        assertTrue(pages.nextPage());
        assertTrue(pages.nextPage());
        // The third call fails because page 3 is the last.
        assertFalse(pages.nextPage());
        assertEquals(3, pages.getCurrentPageData().size());
        pages.updatePageIndicator(indicator);
        assertEquals("Page 3/3", indicator.getText().toString());

        pages.addDetection(StoredDataTest.tracker("N", "New", 1_900_000_000_000L, 5));
        assertEquals(24, pages.getTotalCount());
        // addDetection also writes to the database, which now holds 24 rows.
        assertEquals(24, DBHandler.getInstance().getLatestTrackerRecords(true).size());

        pages.clearDetections();
        pages.updatePageIndicator(indicator);
        // An empty manager still shows one page, while the fragment below shows "Page 0/0" for an
        // empty list.
        assertEquals("Page 1/1", indicator.getText().toString());
        assertTrue(DBHandler.getInstance().getLatestTrackerRecords(true).isEmpty());
    }

    @Test
    public void tableFragmentPagesAndUpdatesOrInsertsTrackers() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DetectionTableFragment fragment = new DetectionTableFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView list = fragment.getView().findViewById(R.id.recycler_view);
        TextView indicator = fragment.getView().findViewById(R.id.page_indicator);

        fragment.setTrackers(new ArrayList<>());
        assertEquals("Page 0/0", indicator.getText().toString());

        // 12 trackers make pages of 10 and 2; Previous is disabled on page 1.
        fragment.setTrackers(trackers(12));
        assertEquals("Page 1/2", indicator.getText().toString());
        assertFalse(fragment.getView().findViewById(R.id.prev_page_button).isEnabled());
        assertEquals(10, list.getAdapter().getItemCount());

        fragment.getView().findViewById(R.id.next_page_button).performClick();
        assertEquals("Page 2/2", indicator.getText().toString());
        assertEquals(2, list.getAdapter().getItemCount());
        assertFalse(fragment.getView().findViewById(R.id.next_page_button).isEnabled());
        assertTrue(fragment.getView().findViewById(R.id.prev_page_button).isEnabled());

        TrackerRecord moved = StoredDataTest.tracker("T11", "Moved", 0, 10);
        // T11 is already on page 2, so it is replaced where it is and the count stays 2.
        fragment.addTracker(moved);
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(((TrackerAdapter) list.getAdapter()).getTrackers().contains(moved));

        // A new id is inserted first in the full list, which pushes one old row onto page 2 (3
        // rows) and puts T12 at the top of page 1.
        fragment.addTracker(StoredDataTest.tracker("T12", "Newest", 0, 10));
        assertEquals(3, list.getAdapter().getItemCount());
        fragment.getView().findViewById(R.id.prev_page_button).performClick();
        assertEquals("T12", ((TrackerAdapter) list.getAdapter()).getTrackers().get(0).getTrackerId());
    }
}
