/*
 * Base class for the app's Robolectric tests. Before each test it resets the static state a fresh
 * process would have: the database helper, every AppState field and PlayFragment's flag. It then
 * starts StubServer with the feed from stubs/stations.xml. The helpers launch through AppHost and
 * drive time with AppHost.runClock, which runs until a condition holds or the limit passes. They
 * also reach into the tabs' lists, click, and read texts and drawables. Subclasses call launch()
 * first, since the other helpers read the activity field it sets.
 */
package com.norlemex.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import app.station.StationDatabase;
import app.ui.AppState;
import host.AppHost;
import host.StubServer;

/** Starts the app as the host does, with the statics a new process would have. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    MainActivity activity;

    @Before
    public void newProcess() throws Exception {
        // Clears the private static dbHelper by reflection, so no database handle carries over
        // from an earlier test in the same JVM.
        Field helper = StationDatabase.class.getDeclaredField("dbHelper");
        helper.setAccessible(true);
        helper.set(null, null);
        AppState.serviceBound = false;
        AppState.playingIndex = 0;
        AppState.selectedIndex = -1;
        AppState.pendingIndex = -1;
        AppState.currentBitrate = "";
        AppState.lastAction = "";
        AppState.currentStationName = "";
        AppState.isPlaying = false;
        AppState.stoppedByTimer = false;
        PlayFragment.facebookMissing = false;
        StubServer.start();
        // The path is relative to the working directory. The feed is set before any launch, so the
        // first load reads it.
        StubServer.feed = new String(Files.readAllBytes(Paths.get("stubs", "stations.xml")));
    }

    /** Launches the app and waits for the Stations tab to fill. */
    MainActivity launch() throws Exception {
        activity = AppHost.launch();
        // The result is not asserted here. A launch that never fills the list shows up in the
        // test's own assertions.
        AppHost.runClock(() -> count(stations()) > 0, 10000);
        return activity;
    }

    /** The refresh action, waited for until the progress bar hides. */
    void refresh() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        // The progress bar hides only in StationsFragment's final display step, so GONE means the
        // reload has finished.
        assertTrue(AppHost.runClock(() -> activity.findViewById(R.id.progress_main).getVisibility() == View.GONE, 10000));
    }

    RecyclerView stations() {
        return AppHost.tab(activity, StationsFragment.class).findViewById(R.id.listViewtwo);
    }

    RecyclerView favourites() {
        return AppHost.tab(activity, FavouritesFragment.class).findViewById(R.id.listViewtwo);
    }

    /** Shows what changed: lays out the screen again and lets queued work run. */
    void settle() throws Exception {
        // The condition is never true, so the clock always runs the full 200.
        AppHost.runClock(() -> false, 200);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    int count(RecyclerView list) {
        // Reads 0 while the list has no adapter, before the first load has been displayed.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    String rowName(RecyclerView list, int row) throws Exception {
        // A short clock run lets a pending layout create the row views before the child is read.
        AppHost.runClock(() -> false, 50);
        // row is a child index among the laid-out views, not an adapter position.
        return ((TextView) list.getChildAt(row).findViewById(R.id.textViewOne)).getText().toString();
    }

    void click(RecyclerView list, int row, int id) throws Exception {
        View view = list.getChildAt(row);
        (id == 0 ? view : view.findViewById(id)).performClick();
        settle();
    }

    void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        settle();
    }

    /** Waits until the Player tab shows this status. */
    void awaitStatus(String status) throws Exception {
        // On failure the message shows the status actually reached.
        assertTrue("status " + text(R.id.status) + ", not " + status,
                AppHost.runClock(() -> text(R.id.status).equals(status), 30000));
    }

    /** Plays a row of the Stations tab, as a person's click does. */
    void play(int row) throws Exception {
        click(stations(), row, 0);
        awaitStatus("PLAYING");
    }

    AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a button of the latest dialog. */
    void press(int button) throws Exception {
        dialog().getButton(button).performClick();
        settle();
    }

    PlayerService service() {
        return AppHost.service.get();
    }

    int drawable(View image) {
        // Returns the resource id the image's drawable was created from, so tests can compare it
        // with R.drawable values.
        return shadowOf(((android.widget.ImageView) image).getDrawable()).getCreatedFromResId();
    }
}
