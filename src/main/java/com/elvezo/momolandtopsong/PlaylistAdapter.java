/*
 * Shows a playlist as RecyclerView rows and turns taps and long presses into calls on the screen's
 * listeners. Each bind reads the track from the playlist and its download status from the cache
 * map AudioCacheService returns for a fixed name, and marks the current track's row. A local
 * broadcast receiver, registered while the adapter is attached, redraws all rows when the cache
 * reports a status change or a deletion. The context menu joins the screen's own entries with
 * download and playback entries chosen by the track's cache state.
 */
package com.elvezo.momolandtopsong;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

/**
 * The rows of a playlist: title, description, the current track marked, and the download cache's
 * status of the track. A long press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * The one name used to look up the cache map, for rows and menu entries alike.
     */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";

    /**
     * Assigning it directly does not redraw; setPlaylist does. While it is null the list shows no
     * rows.
     */
    public Playlist playlist;
    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;

    /** Redraws the rows when a cache status changes. */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Redraws every row, since the intent's contents are not read to find the one track.
            notifyDataSetChanged();
        }
    };

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        IntentFilter filter = new IntentFilter("com.elvezo.momolandtopsong.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("com.elvezo.momolandtopsong.AudioCache.broadcast.DELETED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Paired with the unregister in onDetachedFromRecyclerView, so a detached adapter stops
        // redrawing.
        LocalBroadcastManager.getInstance(context).registerReceiver(cacheReceiver, filter);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheReceiver);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // Falls back to the URI when the title is null or empty.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        holder.description.setText(item.description);
        // Color 0 is transparent, which clears a highlight a recycled row may carry from another
        // position.
        holder.itemView.setBackgroundColor(playlist.isCurrentIndex(position)
                ? ContextCompat.getColor(context, R.color.current_row) : 0);
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE_NAME);
        // A track the cache does not hold, or no cache map at all, counts as NONE.
        CacheItem.Status status = cache != null && cache.hasItem(item.uri) ? cache.getStatus(item.uri) : CacheItem.Status.NONE;
        // NONE hides the label with GONE so it takes no space; DOWNLOADING, for example, shows as
        // "downloading".
        if (status == CacheItem.Status.NONE) {
            holder.status.setVisibility(View.GONE);
        } else {
            holder.status.setText(status.name().toLowerCase(Locale.US));
            holder.status.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The screen's own entries, then the download and playback entries whose handlers the screen
     * holds. Each has its action as group and the row's position as id.
     */
    private void addEntries(ContextMenu menu, int position) {
        // The screen's entries come first, even for a position with no track.
        contextMenuListener.onCreateItemContextMenu(menu, position);
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item == null) {
            return;
        }
        // Only cacheable tracks get download entries; play, pause, stop and reset-progress are
        // added for every track.
        if (item.isCacheable()) {
            AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE_NAME);
            CacheItem.Status status = cache != null ? cache.getStatus(item.uri) : CacheItem.Status.NONE;
            // One branch applies: delete when cached, cancel while queued or downloading,
            // otherwise both download choices.
            if (cache != null && cache.isCached(item.uri)) {
                // The group id names the action and the item id carries the position, so the
                // screen's handler reads both from the chosen MenuItem.
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
        menu.add(14, position, 0, R.string.audio_context_menu_play);
        menu.add(16, position, 0, R.string.audio_context_menu_pause);
        menu.add(17, position, 0, R.string.audio_context_menu_stop);
        menu.add(18, position, 0, R.string.audio_context_menu_reset_progress);
    }

    final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            status = (TextView) itemView.findViewById(R.id.row_status);
            // The holder itself handles taps and long presses on its row.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives RecyclerView.NO_POSITION, -1, while the row is being laid
            // out or removed, and that value reaches the listener unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // With NO_POSITION the screen still adds its entries, but getItem(-1) gives null so no
            // track entries follow.
            addEntries(menu, getAdapterPosition());
        }
    }
}
