/*
 * Lets a row ask its host to start dragging that row's view holder.
 */
package app.favorites;

import androidx.recyclerview.widget.RecyclerView;

public interface DragStartListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
