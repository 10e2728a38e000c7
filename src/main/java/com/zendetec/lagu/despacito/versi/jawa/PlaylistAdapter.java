/*
 * The adapter reads rows directly from the Playlist it holds. After the playlist or its current
 * index changes, the owner calls setPlaylist, whose notifyDataSetChanged rebinds every row. Each
 * ViewHolder forwards taps and context-menu creation to the two listeners with its adapter
 * position. addCacheEntries is a static helper that fills such a menu from the track's cache state
 * and the audio service's playback state.
 */
package com.zendetec.lagu.despacito.versi.jawa;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of an audio screen's playlist: title and description of each track, the current track
 * shown activated. A tap and a long press report the row's position to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface PlaylistItemClickListener {
        void onPlaylistItemClick(int position);
    }

    public interface PlaylistItemMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final PlaylistItemClickListener clickListener;
    private final PlaylistItemMenuListener menuListener;
    private final int rowLayoutId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistItemClickListener clickListener,
            PlaylistItemMenuListener menuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /**
     * Adds a row's cache entries (group = the screens' action 11..19, item id = the position) where
     * their handlers act: by the row's download and by whether the service plays it from this
     * playlist.
     */
    static void addCacheEntries(ContextMenu menu, int position, AudioItem item, Playlist playlist,
            AudioService audioService, AudioCacheService cacheService) {
        // Without a cache service the row is treated as never cached.
        CacheItem cached = (cacheService != null) ? cacheService.getItem(item.uri) : CacheItem.empty();
        boolean busy = (cached.state == CacheItem.CacheState.QUEUED) || (cached.state == CacheItem.CacheState.DOWNLOADING);
        // A row counts as current only when the service holds a playlist with this playlist's id
        // and this row is its current index. Any other row shows as stopped and is offered Play.
        boolean current = (audioService != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
        AudioService.PlaybackState state = current ? audioService.getPlaybackState() : AudioService.PlaybackState.Stopped;
        // Download entries appear only for a cacheable, non-live track that is neither downloaded
        // nor queued nor downloading.
        if (item.isCacheable() && !item.trackType.isLiveStream() && !cached.downloaded && !busy) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (cached.state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        // Example: the current row while the service is paused gets Resume (15), Stop (17) and
        // Reset progress (18), plus Delete download (19) if its file is downloaded.
        if (state == AudioService.PlaybackState.Stopped) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        } else if (state == AudioService.PlaybackState.Paused) {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        } else {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (state != AudioService.PlaybackState.Stopped) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Shown for a row with saved progress or for the current row.
        if ((cached.progress > 0) || current) {
            menu.add(18, position, 0, R.string.audio_context_menu_reset_progress);
        }
        if (cached.downloaded) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist the list is empty, so onBindViewHolder never runs without one.
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.titleView.setText(item.title);
        holder.descriptionView.setText(item.description);
        holder.descriptionView.setVisibility(
                (item.description != null) && (item.description.length() > 0) ? View.VISIBLE : View.GONE);
        // Activated marks the current track and only changes when the row is rebound.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            descriptionView = (TextView) itemView.findViewById(R.id.description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while layout changes are
            // pending; it is passed on unchecked, as is the position in onCreateContextMenu.
            clickListener.onPlaylistItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
