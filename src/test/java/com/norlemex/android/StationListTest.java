/*
 * Robolectric tests of how stations are ordered, grouped and filtered: the sort codes of
 * StationDatabase.getStations, the pref_sort setting on the stations tab, the genre list, the
 * toolbar search and the genre filter dialog. Search and filter results are not in place at once,
 * so those tests run Robolectric's clock with AppHost.runClock until the expected row count
 * appears, for at most five seconds.
 */
package com.norlemex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Vector;

import app.station.Station;
import app.station.StationDatabase;
import host.AppHost;

public class StationListTest extends AppTest {
    private static String names(Vector<Station> stations) {
        StringBuilder names = new StringBuilder();
        for (Station station : stations) {
            // Only each name's first letter is kept, so an order reads as a short string such as
            // BCA.
            names.append(station.getName().charAt(0));
        }
        return names.toString();
    }

    @Test
    public void eachSortOrder() throws Exception {
        StationDatabase.init(RuntimeEnvironment.getApplication());
        String[][] rows = {{"B", "128 kbps"}, {"C", "64 kbps"}, {"A", "320 kbps"}};
        for (String[] row : rows) {
            Station station = new Station();
            station.setName(row[0]);
            station.setDial(row[1]);
            StationDatabase.addStation(station);
        }
        // Rows go in as B 128, C 64, A 320 kbps; code 0 gives them back in that insertion order,
        // and each later code is checked against its own expected letter string.
        assertEquals("BCA", names(StationDatabase.getStations("0")));
        assertEquals("ABC", names(StationDatabase.getStations("1")));
        assertEquals("CBA", names(StationDatabase.getStations("2")));
        assertEquals("CBA", names(StationDatabase.getStations("3")));
        assertEquals("ABC", names(StationDatabase.getStations("4")));
    }

    @Test
    public void theStationsTabTakesTheSortSetting() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("pref_sort", "3").commit();
        launch();
        // With pref_sort 3 saved before launch, the tab starts Silent Signal, Classic Raag.
        assertEquals("Silent Signal", rowName(stations(), 0));
        assertEquals("Classic Raag", rowName(stations(), 1));
    }

    @Test
    public void genresComeOnceTrimmedCapitalisedSortedAllFirst() throws Exception {
        launch();
        assertEquals(Arrays.asList("All", "Classical", "Devotional", "Hindi", "News", "Pop", "Rock", "Talk"),
                StationDatabase.getGenres());
    }

    @Test
    public void searchMatchesNameOrGenreInAnyCaseAndClearingRestoresAll() throws Exception {
        launch();
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        SearchView search = (SearchView) bar.getMenu().findItem(R.id.action_search).getActionView();
        // TALK in capitals must match Talk Today by name and Silent Signal by genre; false sets
        // the query without submitting it.
        search.setQuery("TALK", false);
        AppHost.runClock(() -> count(stations()) == 2, 5000);
        assertEquals("Talk Today", rowName(stations(), 0));
        assertEquals("Silent Signal", rowName(stations(), 1));
        search.setQuery("", false);
        assertTrue(AppHost.runClock(() -> count(stations()) == 6, 5000));
    }

    @Test
    public void theGenreFilterShowsTheChosenGenreAndAllShowsAll() throws Exception {
        launch();
        shadowOf(activity).clickMenuItem(R.id.action_filter);
        // Item 6 is Rock, the same index it has in the getGenres list above, so the dialog lists
        // that genre list with All at 0.
        assertEquals("Rock", shadowOf(dialog()).getItems()[6]);
        shadowOf(dialog()).clickOnItem(6);
        AppHost.runClock(() -> count(stations()) == 1, 5000);
        assertEquals("Rock Nation", rowName(stations(), 0));
        shadowOf(activity).clickMenuItem(R.id.action_filter);
        // Item 0, All, must bring back all six stations.
        shadowOf(dialog()).clickOnItem(0);
        assertTrue(AppHost.runClock(() -> count(stations()) == 6, 5000));
    }
}
