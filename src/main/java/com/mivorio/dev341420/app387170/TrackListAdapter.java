/*
 * Binds a Playlist to RecyclerView rows inflated from a layout the caller names, each row showing
 * its track's title and description. Click and context-menu listeners are attached once per row,
 * when the row is created, and pass the row's position to the listeners given at construction. A
 * null playlist shows no rows; setPlaylist swaps the playlist and rebinds every row.
 */
package com.mivorio.dev341420.app387170;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The track list: one row per playlist track (title and description), the current one marked. */
final class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder> {

    interface ItemClickListener {
        void onItemClick(int position);
    }

    interface ContextMenuListener {
        /** Items added here carry the position as their id. */
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    private Playlist playlist;

    TrackListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener,
                     Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null when there is no playlist.
     */
    AudioItem getItem(int position) {
        return (playlist != null) ? playlist.get(position) : null;
    }

    @Override
    public int getItemCount() {
        // Reporting 0 without a playlist keeps onBindViewHolder, which doesn't check for null,
        // from being called.
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not at bind time, so a recycled or moved row
                // reports where it is now.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.get(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The activated state marks the current track; how that looks is up to the row layout.
        holder.itemView.setActivated(playlist.isCurrent(position));
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View row) {
            super(row);
            // The row layout must contain views with these two ids.
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
        }
    }
}
