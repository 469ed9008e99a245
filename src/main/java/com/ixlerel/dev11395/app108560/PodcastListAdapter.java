package com.ixlerel.dev11395.app108560;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlerel.dev11395.app108560.binding.ItemBinding;

import java.util.Date;

/**
 * The rows of the episode list: each shows the episode's title, its date (or its description when
 * it has none) and its cache or play state; a tap opens the episode, a long press its context menu.
 */
public class PodcastListAdapter extends RecyclerView.Adapter<BindingViewHolder> {

    /**
     * Opens the episode at a list position.
     */
    public interface ItemClickListener {
        void openEpisode(int position);
    }

    /**
     * Fills the context menu of the episode at a list position.
     */
    public interface ItemContextListener {
        void buildItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemContextListener contextListener;
    private final int rowLayout;
    private final BindingViewSource views = new BindingViewFinder();
    private final com.ixlerel.dev11395.app108560.ItemClickListener rowClickListener;
    private Playlist playlist;
    private CacheSnapshot cache;

    /**
     * The row layout must be the one ItemBinding binds; the cache may be null until the cache
     * service is bound.
     */
    public PodcastListAdapter(Context context, final ItemClickListener clickListener, ItemContextListener contextListener,
                              Playlist playlist, CacheSnapshot cache, int rowLayout) {
        this.context = context;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayout = rowLayout;
        rowClickListener = new com.ixlerel.dev11395.app108560.ItemClickListener() {
            @Override
            public void onItemClick(View anchor, BindingViewHolder viewHolder) {
                clickListener.openEpisode(viewHolder.getAdapterPosition());
            }
        };
    }

    /**
     * Shows another playlist (a reloaded or expanded one).
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Reads the rows' cache states from this cache from now on; null shows none.
     */
    public void setCache(CacheSnapshot cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    /**
     * The episode at a position, or null.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public BindingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(rowLayout, parent, false);
        final BindingViewHolder holder = new BindingViewHolder(new ItemBinding(null, row));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rowClickListener.onItemClick(v, holder);
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextListener.buildItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(BindingViewHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null)
            return;
        ((TextView) views.getTitleView(holder.binding)).setText(item.title);
        Date date = item.date != null && !item.date.isEmpty() ? DateParser.parse(item.date) : null;
        ((TextView) views.getSubtitleView(holder.binding)).setText(date != null
                ? DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL)
                : item.description);
        showState((ImageView) views.getActionView(holder.binding), stateOf(item, position));
    }

    /**
     * The row's state: playing or paused for the playlist's current episode while the player is,
     * otherwise what the cache has for it.
     */
    private CacheItem.CacheState stateOf(AudioItem item, int position) {
        if (playlist.isCurrentIndex(position)) {
            if (playlist.playbackState == AudioService.PlaybackState.Playing)
                return CacheItem.CacheState.PLAYING;
            if (playlist.playbackState == AudioService.PlaybackState.Paused)
                return CacheItem.CacheState.PAUSED;
        }
        return cache != null ? cache.getItemStatus(item.uri) : CacheItem.CacheState.NONE;
    }

    /**
     * Shows a state as an icon named by the state's label; NONE shows nothing.
     */
    private void showState(ImageView view, CacheItem.CacheState state) {
        int icon;
        switch (state) {
            case PLAYING:
            case STREAMING:
                icon = android.R.drawable.ic_media_play;
                break;
            case PAUSED:
                icon = android.R.drawable.ic_media_pause;
                break;
            case QUEUED:
            case DOWNLOADING:
                icon = android.R.drawable.stat_sys_download;
                break;
            case DOWNLOADED:
                icon = android.R.drawable.stat_sys_download_done;
                break;
            case ERROR:
                icon = android.R.drawable.stat_notify_error;
                break;
            default:
                icon = 0;
                break;
        }
        view.setImageResource(icon);
        view.setContentDescription(state == CacheItem.CacheState.NONE ? null : state.getLabel(context));
        view.setVisibility(state == CacheItem.CacheState.NONE ? View.INVISIBLE : View.VISIBLE);
    }
}
