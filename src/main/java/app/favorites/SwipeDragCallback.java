/*
 * Turns ItemTouchHelper events into ItemTouchListener calls for FavoritesAdapter rows. Swipe and
 * long-press drag are both off, so a drag starts only when begun explicitly, and only vertical
 * movement is allowed. When a drag begins, onSelect gets the row, and each step past another row
 * reports both adapter positions to onMove. When the helper clears the row, onClear gets it.
 * onSelect and onClear ignore holders of any other type.
 */
package app.favorites;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SwipeDragCallback extends ItemTouchHelper.Callback {
    private final ItemTouchListener listener;

    public SwipeDragCallback(ItemTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Any non-idle state counts as a selection. The idle call that ends a drag is handled by
        // clearView instead.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if(viewHolder instanceof FavoritesAdapter.StationHolder) {
                FavoritesAdapter.StationHolder myViewHolder=
                        (FavoritesAdapter.StationHolder) viewHolder;
                listener.onSelect(myViewHolder);
            }
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // The base clearView runs first to reset the helper's changes to the view before the
        // listener restores the row and saves the order.
        super.clearView(recyclerView, viewHolder);
        if(viewHolder instanceof FavoritesAdapter.StationHolder) {
            FavoritesAdapter.StationHolder myViewHolder=
                    (FavoritesAdapter.StationHolder) viewHolder;
            listener.onClear(myViewHolder);
        }
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // drag up/down, no swipe
        return ItemTouchHelper.Callback.makeMovementFlags(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        listener.onMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        // Returning true tells the helper the move was applied, so it keeps tracking the drag from
        // the new position.
        return true;
    }

    public interface ItemTouchListener {
        void onMove(int oldPosition, int newPosition);
        void onSelect(FavoritesAdapter.StationHolder item);
        void onClear(FavoritesAdapter.StationHolder item);
    }
}
