/*
 * Shows the stored stations in a RecyclerView and keeps them in step with the feed. load() runs
 * StationParser off the main thread. Only when it reports a refresh are the stations in
 * StationDatabase replaced with StationCache's list. The display step is then posted back to the
 * main looper, which rebuilds the adapter and reports progress, error and data changes to the host
 * activity through StationListView. The listener is set in onAttach and cleared in onDetach, hence
 * the null checks on callbacks that can arrive later.
 */
package com.norlemex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Vector;

import app.favorites.FavoritesAdapter;
import app.station.Station;
import app.station.StationCache;
import app.station.StationDatabase;
import app.station.StationParser;
import app.ui.AppState;
import app.ui.StationListView;

/* Fragment to show the stations tab */
public class StationsFragment extends Fragment {
    /**
     * This is the host activity, cast in onAttach. It is null after onDetach.
     */
    private StationListView listener;
    private Context context;
    private RecyclerView recyclerView;
    private FavoritesAdapter adapter;
    /**
     * Main-looper handler that brings the background load's result back to the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final FavoritesAdapter.ActionListener adapterListener = new FavoritesAdapter.ActionListener() {
        @Override
        public void onItemClick(Vector<Station> stations, int position) {
            // A click on the Stations tab always resets the playing index, then passes the whole
            // list with the clicked position as the start.
            AppState.playingIndex = 0;
            if (listener != null)
                listener.showStationPage(stations, position, 0);
        }

        @Override
        public void onFavoritesChanged(Vector<Station> favs) {
        }

        @Override
        public void onDataChanged() {
            if (listener != null)
                listener.showEmptyState();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so that this fragment's onCreateOptionsMenu is invoked for
        // the activity's menu.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Hides the sleep-timer item while this fragment adds to the menu. findItem can return
        // null if the menu has no such item.
        MenuItem itemt = menu.findItem(R.id.action_timer);
        if (itemt != null)
            itemt.setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fav, container, false);
        recyclerView = view.findViewById(R.id.listViewtwo);
        // context is already set here, because onAttach runs before onCreateView.
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        // Each new view reloads in mode 1, which keeps the stored list when the feed's version is
        // unchanged.
        load(1);
        return view;
    }

    /**
     * Reads the feed on a background thread. With 1 the stored list stays when the feed's version
     * is unchanged; 0 reloads it anyway.
     */
    public void load(final int refreshVar) {
        // The matching hideProgress comes in showStoredStations, which runs whether or not the
        // refresh replaced anything.
        listener.showProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (StationParser.refreshStations(context, refreshVar, "")) {
                    // The database is cleared first and then refilled from the cache, so stations
                    // dropped from the feed do not remain.
                    StationDatabase.clearStations();
                    for (Station station : StationCache.getStations()) {
                        StationDatabase.addStation(station);
                    }
                }
                // The adapter and listener calls touch views, so they are posted to the main
                // thread rather than run here.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showStoredStations();
                    }
                });
            }
        }).start();
    }

    private void showStoredStations() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The sort key comes from pref_sort and defaults to "0", the same key showError uses.
        Vector<Station> stations = StationDatabase.getStations(prefs.getString("pref_sort", "0"));
        // A fresh adapter replaces any earlier one, so later filter() and reload() calls act on
        // this latest list.
        adapter = new FavoritesAdapter(context, stations, 0, adapterListener, null, false);
        recyclerView.setAdapter(adapter);
        if (listener != null) {
            listener.hideProgress();
            // An empty list triggers the error toast, but showEmptyState still runs so favourites
            // are re-matched.
            if (stations.isEmpty())
                listener.showError();
            // Favourites are matched against the stored stations.
            listener.showEmptyState();
        }
    }

    public void filter(String text) {
        // adapter is null until the first load finishes, so filtering or reloading before then
        // does nothing.
        if (adapter != null)
            adapter.getFilter().filter(text);
    }

    public void reload() {
        if (adapter != null)
            adapter.reload();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The host must implement StationListView, or this cast throws ClassCastException at
        // attach time.
        listener = (StationListView) context;
    }

    @Override
    public void onDetach() {
        // Cleared so that listener calls made after detach are skipped by their null checks.
        listener = null;
        super.onDetach();
    }
}
