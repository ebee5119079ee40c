/*
 * Shows the favourite stations in a vertical list with dividers and lets rows be dragged or swiped
 * through an ItemTouchHelper built on a SwipeDragCallback. Row clicks and list changes are
 * forwarded to the host activity. onAttach must come first: it stores the context and casts the
 * host to StationListView, which onCreateView then relies on for preferences, the adapter and the
 * callbacks. All instances share one static favourites vector, and onCreate publishes the newest
 * instance through getInstance. The scroll position travels through onSaveInstanceState,
 * onActivityCreated and onResume under the key recycler_position.
 */
package com.norlemex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Vector;

import app.favorites.DragStartListener;
import app.favorites.FavoritesAdapter;
import app.favorites.SwipeDragCallback;
import app.station.Station;
import app.ui.AppState;
import app.ui.StationListView;

/* Fragment to show favourites tab */
public class FavouritesFragment extends Fragment implements DragStartListener {

    /**
     * Written by onCreate, so it holds the most recently created fragment, or null if none has
     * been created yet.
     */
    private static FavouritesFragment instance;
    /**
     * Static, so the same vector object is handed to every adapter this class builds, across
     * fragment instances.
     */
    private static Vector<Station> favourites = new Vector<Station>();
    /**
     * Read from the pref_lite preference, default false, each time the view is made, and passed to
     * the adapter.
     */
    boolean liteMode = false;
    /**
     * Scroll state of the layout manager. It is filled from the saved bundle or by
     * onSaveInstanceState, and it is applied in onResume.
     */
    Parcelable recyclerState;
    /**
     * Reference to listener
     */
    private StationListView listener;
    private Context context;
    private LinearLayoutManager layoutManager;
    private FavoritesAdapter adapter;
    private FavoritesAdapter.ActionListener adapterListener;
    private ItemTouchHelper touchHelper;
    SharedPreferences prefs;
    /**
     * Synchronized on the class; returns null until the first onCreate has run.
     */
    public static synchronized FavouritesFragment getInstance() {
        return instance;
    }
    /**
     * Each of the four items is hidden only if findItem finds it in the host menu, since findItem
     * returns null otherwise.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem item = menu.findItem(R.id.action_search);
        if (item != null)
            item.setVisible(false);
        MenuItem itemf = menu.findItem(R.id.action_filter);
        if (itemf != null)
            itemf.setVisible(false);
        MenuItem itemr = menu.findItem(R.id.action_refresh);
        if (itemr != null)
            itemr.setVisible(false);
        MenuItem itemt = menu.findItem(R.id.action_timer);
        if (itemt != null)
            itemt.setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_fav, container, false);

        recyclerView = view.findViewById(R.id.listViewtwo);
        layoutManager= new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // Both the layout manager and the preferences use the context stored by onAttach, so this
        // method needs an attach first.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        liteMode = prefs.getBoolean("pref_lite", false);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        adapterListener = new FavoritesAdapter.ActionListener() {
            @Override
            public void onItemClick(Vector<Station> options, int position) {
                // The shared playing index is set before the listener check, so it changes even
                // when no host is attached.
                AppState.playingIndex = 1;
                // Open playback page
                if (listener != null)
                    listener.showStationPage(options, position, 1);
            }

            @Override
            public void onFavoritesChanged(Vector<Station> options) {
                // The listener is null after onDetach, so callbacks that arrive after that are
                // ignored.
                if (listener != null) {
                    listener.hideProgress();
                    listener.showStations(options);
                }
            }

            @Override
            public void onDataChanged() {

            }
        };
        // The adapter receives the shared static vector and the lite mode flag. It also receives
        // this fragment as its DragStartListener, which lets it call onStartDrag.
        adapter = new FavoritesAdapter( context, favourites, 1, adapterListener, this, liteMode);
        // The helper wraps a callback built on the adapter and must be attached to the list to
        // track gestures; onStartDrag later uses this same helper.
        SwipeDragCallback swipeCallback = new SwipeDragCallback(adapter);
        touchHelper = new ItemTouchHelper(swipeCallback);
        touchHelper.attachToRecyclerView(recyclerView);

        recyclerView.setAdapter(adapter);
        return view;
    }
    /**
     * Assigned in onCreateView; null until the first view exists.
     */
    RecyclerView recyclerView;
    @Override
    public void onDetach()
    {
        // onAttach sets the listener again when the retained fragment is attached to a new
        // activity; a view made again without a new attach keeps it.
        listener = null;
        super.onDetach();
    }

    /**
     * Delegates to the adapter, which is created only in onCreateView, so a view must have been
     * made before this is called.
     */
    public void refresh()  {
        adapter.refreshFromFavorites();
    }

    /**
     * Applies a saved scroll state once the list is shown again; nothing happens when none was
     * saved.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (recyclerState != null)
            layoutManager.onRestoreInstanceState(recyclerState);
    }

    /**
     * Stores the state in the field, which a retained instance keeps, and in the bundle under
     * recycler_position, the key onActivityCreated reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        recyclerState = layoutManager.onSaveInstanceState();
        outState.putParcelable("recycler_position", recyclerState);
    }

    /**
     * Reached through the DragStartListener given to the adapter; it passes the row to
     * touchHelper, which starts the drag.
     */
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        touchHelper.startDrag(viewHolder);
    }
    /**
     * A non-null bundle means the activity is being restored, so the saved scroll state replaces
     * the field before onResume applies it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            recyclerState = savedInstanceState.getParcelable("recycler_position");
        }
    }

    /**
     * Throws a RuntimeException when the host does not implement StationListView, so a wrong host
     * fails at attach time rather than at the first click.
     */
    @Override
    public void onAttach (Context context)
    {
        super.onAttach(context);
        this.context = context;
        // make sure the parent activity implements the listener
        if (context instanceof StationListView) {
            listener = (StationListView) context;
        } else
            throw new RuntimeException(context.toString() + " must implement OnFragmentCommunicationListener");

    }

    /**
     * setHasOptionsMenu(true) enables the menu callback, and setRetainInstance(true) keeps this
     * object across configuration changes. The static instance field then points to this object.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        instance = this;
    }
}
