/*
 * Exercises favourites end to end through the launched app, using station names from the stub
 * feed. It covers the star toggle on the Stations tab, delete and drag on the Favourites tab, drag
 * while a filter hides rows, playback from the favourites list including after its view is
 * rebuilt, and the Player's favourite button. Stored order is read back from StationDatabase and
 * compared as names joined with ';'.
 */
package com.norlemex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;

import java.lang.reflect.Field;

import app.favorites.FavoritesAdapter;
import app.station.Station;
import app.station.StationDatabase;
import app.ui.AppState;

public class FavouritesTest extends AppTest {
    private void showFavouritesTab() throws Exception {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        settle();
    }

    private String favouriteNames() {
        StringBuilder names = new StringBuilder();
        // Each name is followed by ';', so two favourites read back as, for example, "Rock
        // Nation;Talk Today;".
        for (Station station : StationDatabase.getFavourites()) {
            names.append(station.getName()).append(';');
        }
        return names.toString();
    }

    @Test
    public void aStarOnTheStationsTabAddsAndRemovesAFavourite() throws Exception {
        launch();
        click(stations(), 0, R.id.Star);
        // Row 0 of the stub feed is Morning Melody, and one star click stores it as a favourite.
        assertTrue(StationDatabase.isFavourite("Morning Melody"));
        assertEquals(R.drawable.ic_favorite_black_24dp, drawable(stations().getChildAt(0).findViewById(R.id.Star)));
        // Offscreen pages are kept alive, so the Favourites list already shows the new row without
        // switching tabs.
        assertEquals(1, count(favourites()));
        assertEquals("Morning Melody", rowName(favourites(), 0));
        click(stations(), 0, R.id.Star);
        assertFalse(StationDatabase.isFavourite("Morning Melody"));
        assertEquals(R.drawable.ic_favorite_border_black_24dp, drawable(stations().getChildAt(0).findViewById(R.id.Star)));
        assertEquals(0, count(favourites()));
    }

    @Test
    public void aDeleteOnTheFavouritesTabRemovesTheRow() throws Exception {
        launch();
        StationDatabase.addFavourite("Rock Nation");
        StationDatabase.addFavourite("Talk Today");
        showFavouritesTab();
        // Row 0 is Rock Nation, the first one added. Deleting it leaves Talk Today as the only
        // stored favourite.
        click(favourites(), 0, R.id.deleteFav);
        assertEquals("Talk Today;", favouriteNames());
        assertEquals(1, count(favourites()));
        assertEquals("Talk Today", rowName(favourites(), 0));
    }

    /** Drags a row of the Favourites tab onto another, as the touch helper does. */
    private void drag(int from, int to) throws Exception {
        Field helper = FavouritesFragment.class.getDeclaredField("touchHelper");
        helper.setAccessible(true);
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        // Reaches the fragment's private touchHelper and the ItemTouchHelper's private mCallback.
        // Select, move and clear are then called in the order a real drag produces them.
        ItemTouchHelper.Callback drag = (ItemTouchHelper.Callback) callback.get(helper.get(FavouritesFragment.getInstance()));
        RecyclerView list = favourites();
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(from);
        drag.onSelectedChanged(first, ItemTouchHelper.ACTION_STATE_DRAG);
        drag.onMove(list, first, list.findViewHolderForAdapterPosition(to));
        drag.clearView(list, first);
    }

    @Test
    public void aDragReordersTheStoredFavourites() throws Exception {
        launch();
        StationDatabase.addFavourite("Rock Nation");
        StationDatabase.addFavourite("Talk Today");
        StationDatabase.addFavourite("Classic Raag");
        StationDatabase.addFavourite("Morning Melody");
        showFavouritesTab();
        // Moving the first of Rock, Talk, Classic, Morning to position 2 gives Talk, Classic,
        // Rock, Morning.
        drag(0, 2);
        assertEquals("Talk Today;Classic Raag;Rock Nation;Morning Melody;", favouriteNames());

        // Under a filter the hidden favourites keep their places.
        ((FavoritesAdapter) favourites().getAdapter()).getFilter().filter("pop");
        settle();
        assertEquals(2, count(favourites()));
        // Only the expected result fits if the two visible rows are Rock Nation then Morning
        // Melody. Swapping them moves Morning Melody ahead of Rock Nation in storage while Talk
        // and Classic stay put.
        drag(1, 0);
        assertEquals("Talk Today;Classic Raag;Morning Melody;Rock Nation;", favouriteNames());
    }

    @Test
    public void aClickOnTheFavouritesTabPlaysTheFavourites() throws Exception {
        launch();
        StationDatabase.addFavourite("Rock Nation");
        StationDatabase.addFavourite("Talk Today");
        showFavouritesTab();
        click(favourites(), 1, 0);
        awaitStatus("PLAYING");
        assertEquals("Talk Today - 96 kbps", text(R.id.stationName));
        // The playing index counts within the two-station favourites list, not within the full
        // station list.
        assertEquals(1, AppState.playingIndex);
        click(R.id.nextButton);
        awaitStatus("PLAYING");
        // Next from the last favourite wraps to the first, Rock Nation.
        assertEquals("Rock Nation - 320 kbps", text(R.id.stationName));

        // The pager drops the tab's view and makes it again, with no new attach.
        FavouritesFragment tab = FavouritesFragment.getInstance();
        activity.getSupportFragmentManager().beginTransaction().detach(tab).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(tab).commitNow();
        showFavouritesTab();
        // The same click must still play after the rebuilt view, which checks that it is wired
        // without a new onAttach.
        click(favourites(), 1, 0);
        awaitStatus("PLAYING");
        assertEquals("Talk Today - 96 kbps", text(R.id.stationName));
    }

    @Test
    public void theFavouriteButtonOnThePlayerTogglesTheCurrentStation() throws Exception {
        launch();
        // Row 2 of the stub feed is Rock Nation, the station the favourite button then toggles.
        play(2);
        click(R.id.btnfav);
        assertTrue(StationDatabase.isFavourite("Rock Nation"));
        assertEquals(R.drawable.ic_favorite_black_24dp, drawable(activity.findViewById(R.id.iconfav)));
        assertEquals("Rock Nation", rowName(favourites(), 0));
        click(R.id.btnfav);
        assertFalse(StationDatabase.isFavourite("Rock Nation"));
        assertEquals(R.drawable.ic_favorite_border_black_24dp, drawable(activity.findViewById(R.id.iconfav)));
        assertEquals(0, count(favourites()));
    }
}
