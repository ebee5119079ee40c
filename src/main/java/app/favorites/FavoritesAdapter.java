/*
 * Shows Station rows in a RecyclerView with two row layouts chosen by mode: mode 0 shows a star
 * that toggles a stored favourite, and any other mode shows a delete button and a drag handle.
 * Each row reads from stations, which a Filter narrows from allStations by name or genre. Star,
 * delete and row clicks report to the ActionListener. The drag handle starts a drag through the
 * DragStartListener, after which SwipeDragCallback calls onSelect, onMove and onClear. Rows
 * reorder on screen during the drag, and the stored favourite order is written only when the drag
 * ends, in onClear.
 */
package app.favorites;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norlemex.android.R;

import app.station.Station;
import app.station.StationDatabase;

import java.util.Collections;
import java.util.Vector;

public class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.StationHolder> implements SwipeDragCallback.ItemTouchListener, Filterable {

    /**
     * Rows currently shown, indexed by position in every handler. It starts as the same Vector
     * object as allStations, so until a filter replaces it, removals and clears through it also
     * change allStations.
     */
    private Vector<Station> stations;
    /**
     * Unfiltered list that filtering reads from. An empty constraint makes stations this same
     * object again.
     */
    private Vector<Station> allStations;
    private final DragStartListener dragStarter;
    private ActionListener actionListener;
    /**
     * 0 shows the star, and any other value shows the delete button and drag handle instead (see
     * StationHolder).
     */
    private int mode=0;

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // The match is a case-insensitive substring test on genre or name: the constraint
                // "Jazz" becomes "jazz" and keeps a station whose genre is "Smooth Jazz".
                String filter = constraint.toString().toLowerCase();
                FilterResults filterResults = new FilterResults();
                if (filter.isEmpty()) {
                    stations = allStations;
                } else {
                    Vector<Station> filteredStations = new Vector<>();
                    for (Station a : allStations) {
                        if (a.getGenre().toLowerCase().contains(filter) || a.getName().toLowerCase().contains(filter)) {
                            filteredStations.add(a);
                        }
                    }
                    stations = filteredStations;
                }
                filterResults.values = stations;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Swaps in the list built in performFiltering and redraws every row, since any row
                // may have come or gone.
                stations = (Vector<Station>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    public FavoritesAdapter(Context context, Vector<Station> sourceStations, int mode, ActionListener actionListener, DragStartListener dragStartListener, boolean reload) {
        this.stations = sourceStations;
        this.allStations = sourceStations;
        this.mode = mode;
        this.dragStarter=dragStartListener;
        StationDatabase.getFavourites();
        this.actionListener = actionListener;
    }

    public boolean isFavorite(String stationName) {
        return StationDatabase.isFavourite(stationName);
    }

    /**
     * Returns the state before the flip: true means the name was a favourite and has just been
     * removed, and false means it has just been added.
     */
    public boolean toggleFavorite(Station station) {
        boolean wasFavorite = StationDatabase.isFavourite(station.getName());
        if(wasFavorite) {
            StationDatabase.deleteFavourite(station.getName());
        } else {
            StationDatabase.addFavourite(station.getName());
        }
        StationDatabase.getFavourites();
        return wasFavorite;
    }

    public void reload() {
        // Only mode 0 reloads the stored favourites before redrawing. Other modes only redraw.
        if(mode == 0)
            StationDatabase.getFavourites();
        notifyDataSetChanged();
    }
    @Override
    public void onBindViewHolder(final StationHolder holder, final int position) {
        final View item=holder.itemView;

        holder.titleText.setText(stations.get(position).getName());
        // Joins genre and dial with a bar, so genre "Jazz" and dial "101.1" give "Jazz | 101.1".
        holder.subtitleText.setText(stations.get(position).getGenre() + " | " + stations.get(position).getDial());
        // In other modes the star is hidden, so its icon is left as it is.
        if(mode == 0) {
            boolean isFav = isFavorite(stations.get(position).getName());
            if(isFav) {
                holder.favoriteButton.setImageResource(R.drawable.ic_favorite_black_24dp);
            } else {
                holder.favoriteButton.setImageResource(R.drawable.ic_favorite_border_black_24dp);
            }
        }
        holder.favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position at click time rather than the bound position, because rows
                // may have moved or been removed since binding.
                int selectedPosition = holder.getAdapterPosition();
                ImageView btnFavourite = holder.favoriteButton;
                if (toggleFavorite(stations.get(selectedPosition))) {
                    btnFavourite.setImageResource(R.drawable.ic_favorite_black_24dp);
                } else {
                    btnFavourite.setImageResource(R.drawable.ic_favorite_border_black_24dp);
                }
                // Rebinding the row makes onBindViewHolder set the icon again from isFavorite in
                // mode 0.
                notifyItemChanged(selectedPosition);
                actionListener.onDataChanged();
            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int selectedPosition = holder.getAdapterPosition();
                // getAdapterPosition gives -1 when the row has no current position, and the click
                // is then ignored.
                if (selectedPosition > -1) {
                    // Deletes the stored name first, then drops the row and redraws the whole
                    // list. The listener receives the shortened shown list.
                    StationDatabase.deleteFavourite(stations.get(selectedPosition).getName());
                    stations.remove(selectedPosition);
                    notifyDataSetChanged();
                    actionListener.onFavoritesChanged(stations);
                }
            }
        });
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int selectedPosition = holder.getAdapterPosition();
                actionListener.onItemClick(stations, selectedPosition);
            }
        });
        holder.moveHandle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only the touch-down starts the drag. Returning false leaves the event
                    // unconsumed.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        dragStarter.onStartDrag(holder);
                    }
                    return false;
                }
        });
    }

    @Override
    public StationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater  = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the row view itself.
        final View    layout     = inflater.inflate(R.layout.rowsstations, parent, false);
        return (new StationHolder(layout));
    }

    /**
     * In a non-zero mode, rebuilds stations in stored favourite order, taking the matching Station
     * objects from getStations("0") by name: favourites [B, A] with stations [A, B, C] give rows
     * [B, A]. A favourite with no matching station adds no row, and a name that matches twice adds
     * two rows. Mode 0 only redraws.
     */
    public void refreshFromFavorites() {
        if(mode != 0) {
            // Clears the Vector in place, so while it is still the same object as allStations, the
            // unfiltered list is rebuilt too.
            stations.clear();
            for (Station favorite : StationDatabase.getFavourites()) {
                for (Station all : StationDatabase.getStations("0")) {
                    if (favorite.getName().equals(all.getName())) {
                        stations.add(all);
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void onClear(StationHolder item) {
        // Removes the gray highlight set by onSelect. 0 is fully transparent.
        item.root.setBackgroundColor(0);
        // Clears and then re-adds every stored name, so the stored favourites take the order left
        // by the drag: a favourite that a filter hides keeps its place, and the shown rows fill
        // the places of the shown names in their new row order.
        Vector<Station> stored = StationDatabase.getFavourites();
        StationDatabase.clearActiveFavourites();
        // shown counts the shown rows used so far. Example: stored [A, B, C] with the filter
        // showing [A, C], dragged to [C, A]. A is shown and takes C, B is hidden and stays, and C
        // is shown and takes A, giving [C, B, A].
        for ( int i = 0, shown = 0; i < stored.size(); i++) {
            boolean isShown = false;
            // Checks every row rather than stopping at the first match, so isShown is true if any
            // row has this name.
            for (Station row : stations) {
                isShown |= row.getName().equals(stored.get(i).getName());
            }
            StationDatabase.addFavourite(isShown ? stations.get(shown++).getName() : stored.get(i).getName());
        }
    }

    @Override
    public void onMove(int oldPosition, int newPosition) {
        // Moves the item one adjacent swap at a time so the rows in between keep their order:
        // moving from 1 to 4 swaps 1-2, 2-3 and 3-4, and rows 2 to 4 each shift up by one. Only
        // the shown list changes here, and the store is updated in onClear.
        if (oldPosition < newPosition) {
            for (int i = oldPosition; i < newPosition; i++) {
                Collections.swap(stations, i, i + 1);
            }
        } else {
            for (int i = oldPosition; i > newPosition; i--) {
                Collections.swap(stations, i, i - 1);
            }
        }
        notifyItemMoved(oldPosition, newPosition);
    }
    @Override
    public void onSelect(StationHolder item){
        // Highlights the row while it is picked up. onClear resets it.
        item.root.setBackgroundColor(Color.GRAY);
    }

    @Override
    public int getItemCount() {
        return stations.size();
    }

    /**
     * Host callbacks: onDataChanged after a star toggle, onFavoritesChanged with the shown list
     * after a delete, and onItemClick with the shown list and the row's current position on a row
     * click.
     */
    public interface ActionListener {
        void onDataChanged();
        void onFavoritesChanged(Vector<Station> favs);
        void onItemClick(Vector<Station> stations, int position);
    }

    /**
     * It is an inner, non-static class, so its constructor can read the adapter's mode and hide
     * the controls that mode does not use.
     */
    public class StationHolder extends RecyclerView.ViewHolder{

        private TextView titleText;
        private TextView subtitleText;
        private ImageView deleteButton;
        private ImageView favoriteButton;
        private ImageView moveHandle;
        private ImageView arrowView;

        View root;

        public StationHolder(View itemView)
        {
            super(itemView);
            root = itemView;

            titleText = (TextView) itemView.findViewById(R.id.textViewOne);
            subtitleText= (TextView) itemView.findViewById(R.id.textViewTwo);
            deleteButton= (ImageView) itemView.findViewById(R.id.deleteFav);
            favoriteButton = (ImageView) itemView.findViewById(R.id.Star);
            moveHandle = (ImageView) itemView.findViewById(R.id.move);
            arrowView = (ImageView) itemView.findViewById(R.id.arrow);
            if(mode == 0) {
                deleteButton.setVisibility(View.GONE);
                moveHandle.setVisibility(View.GONE);
            } else {
                favoriteButton.setVisibility(View.GONE);
            }
        }

    }
}
