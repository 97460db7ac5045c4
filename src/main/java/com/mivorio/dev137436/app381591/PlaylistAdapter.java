/*
 * Binds each Playlist row to the playlist_item layout: the item at that position, the list's
 * playbackState on the current row, and the CacheStore priority of a cached row. The activity can
 * swap the list or the cache, and each swap redraws every row. The listeners are fixed at
 * construction; either may be null, and then taps or long presses do nothing.
 */
package com.mivorio.dev137436.app381591;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a track list: title and description, and the playback state on the list's current
 * row. A tap calls onItemClick; a long press builds the row's context menu through
 * onCreateItemContextMenu, whose choices reach the activity's onContextItemSelected. With a cache,
 * a row also shows its cache status.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Public and replaceable; assigning it directly skips the notifyDataSetChanged that
     * setPlaylist does.
     */
    public Playlist playlist;
    private CacheStore cacheStore;
    private final Context context;
    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnContextMenuListener contextMenuListener;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnContextMenuListener contextMenuListener, Playlist playlist, CacheStore cacheStore) {
        this(context, clickListener, contextMenuListener, playlist);
        this.cacheStore = cacheStore;
    }

    /** The cache whose status the rows show; null shows none. */
    public void setCacheStore(CacheStore cacheStore) {
        this.cacheStore = cacheStore;
        notifyDataSetChanged();
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows, so onBindViewHolder is only reached once a list is set.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // getItem gives null for a position the list no longer has, which blanks the row instead
        // of throwing.
        holder.title.setText(item != null ? item.title : null);
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // An empty or absent description hides its view so the row gets shorter.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        // Only the current row shows the list's playbackState; every other row counts as Stopped
        // and hides its icon.
        AudioService.PlaybackState state = playlist.isActiveIndex(position) ? playlist.playbackState
                : AudioService.PlaybackState.Stopped;
        if (state == AudioService.PlaybackState.Stopped) {
            holder.state.setVisibility(View.GONE);
        } else {
            // Paused shows the pause icon; any other state that is not Stopped shows play.
            holder.state.setImageResource(state == AudioService.PlaybackState.Paused
                    ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            holder.state.setVisibility(View.VISIBLE);
        }
        // A row shows a status only when its uri is in the cache: an uncached uri gives NONE, and
        // the status view is hidden.
        CacheItem.Priority cached = item != null && item.uri != null && cacheStore != null
                && cacheStore.hasItem(item.uri) ? cacheStore.getPriority(item.uri) : CacheItem.Priority.NONE;
        holder.status.setText(cached != CacheItem.Priority.NONE ? cached.getText(context) : null);
        holder.status.setVisibility(cached != CacheItem.Priority.NONE ? View.VISIBLE : View.GONE);
        // Activated marks the current row so the layout's activated state can highlight it.
        holder.itemView.setActivated(playlist.isActiveIndex(position));
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;
        final ImageView state;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.item_title);
            description = (TextView) view.findViewById(R.id.item_description);
            status = (TextView) view.findViewById(R.id.item_status);
            state = (ImageView) view.findViewById(R.id.item_state);
            // The holder is its own listener, so the position is read when the event happens
            // rather than fixed at bind time.
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null)
                clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null)
                contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
