/*
 * Shows a playlist's tracks as RecyclerView rows inflated from the given layout, each with its
 * title and its description, plus a download label taken from the shared AudioCacheService cache.
 * The current track's row is selected and tinted. While the adapter is attached to a RecyclerView,
 * a local broadcast receiver listens for AudioCache changes and redraws every row. Taps and
 * context-menu requests pass the row's adapter position to the two listeners; rows map one to one
 * to playlist items, so that position is the track's playlist index.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Lists a playlist's tracks in an album's row layout, the current track marked and downloads named. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Gets the tapped row's position, which is also the playlist index of its track.
     */
    public interface TrackClickListener {
        void onItemClick(int index);
    }

    public interface TrackContextListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    /** The cache index every album screen selects. */
    private static final String SHARED_CACHE_FILE = "audio_cache.dat";

    /**
     * Used to inflate rows, to read label strings and as the context for LocalBroadcastManager.
     */
    private final Activity activity;
    private final TrackClickListener clickListener;
    private final TrackContextListener contextListener;
    private final int rowLayout;
    /**
     * May be null, and then the list shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Activity activity, TrackClickListener clickListener,
                           TrackContextListener contextListener, Playlist playlist, int rowLayout) {
        this.activity = activity;
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** Redraws the rows when a download changes, so each shows its track's cache state. */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyDataSetChanged();
        }
    };

    /**
     * The receiver is registered here and unregistered on detach, so cache broadcasts redraw rows
     * only while a RecyclerView shows this adapter.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView view) {
        IntentFilter filter = new IntentFilter();
        // Each action is the AudioCache broadcast prefix plus one change name; these must match
        // the actions the cache sends, or rows never refresh.
        for (String change : new String[]{"STATUS_CHANGE", "DOWNLOADED", "DELETED"}) {
            filter.addAction("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.AudioCache.broadcast." + change);
        }
        // An intent matches only if all of its categories are in the filter, so broadcasts sent
        // with the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(cacheReceiver, filter);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView view) {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(cacheReceiver);
    }

    /**
     * Null when there is no playlist or the index is out of range.
     */
    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    /**
     * Redraws every row, because the new playlist may differ in every position.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so the layout params apply, and attachToRoot is false because
        // RecyclerView adds the view itself.
        return new RowHolder(LayoutInflater.from(activity).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        // If the shared cache is not there, CacheItem.empty() is used, so the row gets no download
        // label.
        CacheItem cached = AudioCacheService.getCache(SHARED_CACHE_FILE) != null
                ? AudioCacheService.getCache(SHARED_CACHE_FILE).getItem(item.uri) : CacheItem.empty();
        // A playable track gets the downloaded label, a QUEUED or DOWNLOADING one gets the
        // downloading label, and any other state gets none. For example, a queued track described
        // as "Remix" shows "Remix · " followed by the downloading text.
        String state = cached.playable ? activity.getString(R.string.cache_state_downloaded)
                : cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING
                ? activity.getString(R.string.cache_state_downloading) : null;
        holder.description.setText(state != null ? item.description + " · " + state : item.description);
        // Both branches set a value, so a recycled row that used to be current is reset to
        // unselected with a transparent (0) background.
        holder.itemView.setSelected(playlist.isCurrentIndex(position));
        holder.itemView.setBackgroundColor(playlist.isCurrentIndex(position) ? 0xFFDCEFD8 : 0);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is -1 (NO_POSITION) while a row is being removed, and the
            // listener receives it as it is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            contextListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
