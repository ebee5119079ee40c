/*
 * Hosts the app's four tabs and routes events between them. It creates the station database, then
 * builds a ViewPager whose page order (Stations 0, Player 1, Favourites 2, FAQ 3) the rest of the
 * class depends on. Search, filter and refresh go to the kept StationsFragment. Volume keys, the
 * timer and playback go to PlayFragment.getInstance(). The StationListView callbacks that
 * StationsFragment sends are forwarded to the player, the favourites tab and the progress bar.
 */
package com.norlemex.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Vector;

import app.favorites.FragmentTabAdapter;
import app.station.Station;
import app.station.StationDatabase;
import app.ui.StationListView;

/* Hosts the four tabs and joins them: Stations, Player, Favourites and FAQ */
public class MainActivity extends AppCompatActivity implements StationListView {
    private ViewPager viewPager;
    private ProgressBar progressBar;
    private StationsFragment stationsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any fragment is added, because StationsFragment's loading and showError both
        // read StationDatabase.
        StationDatabase.init(this);
        setContentView(R.layout.activity_main);
        progressBar = findViewById(R.id.progress_main);
        viewPager = findViewById(R.id.pager);
        // Kept in a field because search, genre filter, refresh and showEmptyState all call this
        // one instance directly.
        stationsFragment = new StationsFragment();
        FragmentTabAdapter adapter = new FragmentTabAdapter(getSupportFragmentManager());
        // Insertion order sets the page positions. The check for 2 in onPageSelected and
        // setCurrentItem(1) in showStationPage rely on it.
        adapter.addFragmentWithTitle(stationsFragment, "Stations");
        adapter.addFragmentWithTitle(new PlayFragment(), "Player");
        adapter.addFragmentWithTitle(new FavouritesFragment(), "Favourites");
        adapter.addFragmentWithTitle(new FaqFragment(), "FAQ");
        // All four tabs are created at start, so each getInstance() is set.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Position 2 is Favourites, which is refreshed on each visit because favourites
                // can change from other tabs while it is offscreen.
                if (position == 2) {
                    FavouritesFragment.getInstance().refresh();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves a submit to SearchView's default handling, since
                // filtering already happens on every keystroke below.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                stationsFragment.filter(newText);
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_filter) {
            final ArrayList<String> genres = StationDatabase.getGenres();
            new AlertDialog.Builder(this).setTitle("Filter")
                    .setItems(genres.toArray(new String[0]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // "All" is first and shows every station.
                            stationsFragment.filter(which == 0 ? "" : genres.get(which));
                        }
                    }).show();
        } else if (itemId == R.id.action_refresh) {
            // Refresh passes 0, the forced mode, unlike the 1 used when the stations view is first
            // created.
            stationsFragment.load(0);
        } else if (itemId == R.id.action_timer) {
            PlayFragment.getInstance().showTimerDialog();
        } else if (itemId == R.id.action_settings) {
            startActivity(new Intent(this, PreferencesActivityScenario1.class));
        } else {
            // Unknown items go to the superclass, and only items handled above return true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Volume keys are consumed by returning true, so only the player's own volume steps
            // apply. One press moves the music stream by one step.
            PlayFragment.getInstance().increaseVolume();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            PlayFragment.getInstance().decreaseVolume();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void showStations(Vector<Station> stations) {
        PlayFragment.getInstance().updatePlaylist(stations);
    }

    @Override
    public void showStationPage(Vector<Station> batch, int oldSize, int newSize) {
        // Switches to the Player tab at position 1 and starts the batch at the index passed as
        // oldSize, which is the clicked row from StationsFragment.
        viewPager.setCurrentItem(1);
        PlayFragment.getInstance().playPlaylist(batch, oldSize);
    }

    @Override
    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void showError() {
        // "0" is also the default pref_sort key. An empty stored list means nothing was ever
        // loaded, so the message asks for a connection.
        if (StationDatabase.getStations("0").isEmpty()) {
            Toast.makeText(this, "The radio list could not be loaded. An active internet connection is needed.", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "Please select a radio from the list first", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void showEmptyState() {
        // Called after each load and whenever the stations adapter reports changed data. It
        // re-syncs favourites with the stored stations and redraws the stars.
        FavouritesFragment.getInstance().refresh();
        stationsFragment.reload();
    }
}
