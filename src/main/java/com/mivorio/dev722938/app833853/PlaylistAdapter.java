/*
 * Binds a Playlist to a RecyclerView. getItemCount and getItem read the playlist, giving zero rows
 * and null items while it is absent. onBindViewHolder fills each TrackHolder and highlights the
 * current index. Each holder sends taps to the click listener. A long press goes first to the menu
 * listener and then to addTrackActions, which picks cache and playback items from the state
 * AudioCacheService reports for the track's URI when the menu opens. setPlaylist swaps the whole
 * data set and redraws every row.
 */
package com.mivorio.dev722938.app833853;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list of a screen: one row (the layout it is given, with row_title and row_description) per track of the
 * playlist; the playlist's current track is the activated row. A tap goes to the OnTrackClickListener, a long press
 * opens the row's context menu, which the TrackMenuListener fills first.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    /** Told of a tap on a row. */
    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    /** Adds its items to a row's context menu (group = action, item id = position). */
    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    /** The cache every screen selects; AudioCacheService registers its map under this name. */
    private static final String CACHE_NAME = "audio_cache.dat";

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    /**
     * Every row inflates this one layout; onCreateViewHolder ignores viewType, so all rows look
     * the same.
     */
    private final int layoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, TrackMenuListener menuListener, Playlist playlist, int layoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.layoutRes = layoutRes;
    }

    public AudioItem getItem(int position) {
        // Null while no playlist is set, so callers such as addTrackActions must handle a null
        // track.
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is replaced without a diff, so every row is rebound.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(layoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem track = getItem(position);
        holder.title.setText(track != null ? track.title : null);
        holder.description.setText(track != null ? track.description : null);
        // RecyclerView binds only while getItemCount is above zero, so playlist is non-null here.
        // The highlight is computed at bind time, so a row's highlight changes only when that row
        // is rebound.
        holder.itemView.setActivated(position == playlist.getCurrentIndex());
    }

    /**
     * After the screen's items, the cache and playback actions that apply to the track, from its state in the cache
     * (which also holds the play state of the playing track): groups 11 download and play, 12 download, 13 cancel,
     * 19 delete for a remote file; 14 play, 15 resume, 16 pause, 17 stop, 18 restart for any track.
     */
    private void addTrackActions(ContextMenu menu, int position) {
        AudioItem track = getItem(position);
        if (track == null)
            return;
        // The map may be missing, for example when nothing is registered under CACHE_NAME; the
        // state then counts as NONE and isCached is never asked.
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_NAME);
        CacheItem.CacheState state = cache != null ? cache.getStatus(track.uri) : CacheItem.CacheState.NONE;
        // Live streams and non-downloadable tracks skip the cache group entirely and get only the
        // playback items.
        if (track.isDownloadable() && !track.type.isLive()) {
            // An unfinished download takes precedence and offers only cancel. Otherwise a cached
            // file offers delete, and anything else offers both download items.
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (cache != null && cache.isCached(track.uri)) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
        // For example, a PAUSED track gets resume, stop and restart. A track in any other state
        // (NONE, QUEUED, DOWNLOADING) gets only play and returns early, so stop and restart never
        // appear for it.
        if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        } else if (state == CacheItem.CacheState.PAUSED) {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        } else {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            return;
        }
        menu.add(17, position, 0, R.string.audio_context_menu_stop);
        menu.add(18, position, 0, R.string.audio_context_menu_restart);
    }

    /**
     * Looks up the two text views once per inflated row and serves as both the click and the
     * context menu listener.
     */
    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The position is read when the event fires rather than at bind time, so it follows
            // inserts and removals made after binding.
            int position = getAdapterPosition();
            // All items use order 0 and so appear in insertion order: the screen's own items come
            // before the cache and playback items.
            menuListener.onCreateTrackMenu(menu, position);
            addTrackActions(menu, position);
        }
    }
}
