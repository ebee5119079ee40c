/*
 * Robolectric tests of loading the station feed from StubServer. A feed with a new version
 * replaces the stored list, the same version is skipped unless refreshed by hand, a broken or
 * missing feed leaves the stored stations alone, and an empty store with no feed warns the user.
 * feed() builds the XML with one ver element and one st element per name; StubServer fills in
 * {port} when serving it.
 */
package com.norlemex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import app.station.StationDatabase;
import app.station.StationParser;
import host.StubServer;

public class StationFeedTest extends AppTest {
    private static String feed(String version, String... names) {
        StringBuilder feed = new StringBuilder("<stations><ver v=\"" + version + "\"/>");
        for (String name : names) {
            feed.append("<st k=\"64\" n=\"").append(name).append("\" u=\"http://127.0.0.1:{port}/stream/1.wav\" g=\"pop\" i=\"\"/>");
        }
        return feed.append("</stations>").toString();
    }

    @Test
    public void aNewVersionIsStoredAndListed() throws Exception {
        // Set before launch, so the first load already sees version 7.
        StubServer.feed = feed("7", "One FM", "Kids' Corner");
        launch();
        assertEquals(2, count(stations()));
        assertEquals("Kids' Corner", rowName(stations(), 1));
        click(stations(), 1, R.id.Star);
        assertEquals(R.drawable.ic_favorite_black_24dp, drawable(stations().getChildAt(1).findViewById(R.id.Star)));
        assertEquals("Kids' Corner", rowName(favourites(), 0));
        assertEquals("64 kbps", StationDatabase.getStations("0").get(0).getDial());
    }

    @Test
    public void theSameVersionIsSkippedUnlessRefreshed() throws Exception {
        launch();
        StubServer.feed = feed("1", "Only FM");
        // Version 1 matches what is stored, so refreshStations returns false; refresh() then loads
        // Only FM regardless.
        assertFalse(StationParser.refreshStations(activity, 1, ""));
        refresh();
        assertEquals("Only FM", rowName(stations(), 0));
    }

    @Test
    public void aBrokenOrUnreachableFeedKeepsWhatIsStored() throws Exception {
        launch();
        // Cutting off the closing tag leaves unparseable XML, and null makes the server answer
        // 404.
        StubServer.feed = feed("2", "New FM").replace("</stations>", "<st k=");
        refresh();
        StubServer.feed = null;
        refresh();
        assertEquals(6, StationDatabase.getStations("0").size());
        assertEquals("Morning Melody", rowName(stations(), 0));
    }

    @Test
    public void withNothingStoredTheUserIsTold() throws Exception {
        StubServer.feed = null;
        launch();
        assertEquals(0, count(stations()));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("internet connection is needed"));
    }
}
