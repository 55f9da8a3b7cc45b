/*
 * Binds each playlist entry to a row. The row shows the title or a fallback string, a localized
 * date when the feed date parses, the duration, a cache status label and a bar for the saved
 * position. The playlist and the cache can each be replaced or set to null at any time, and both
 * setters redraw every row. A null playlist empties the list, and a null cache hides the
 * cache-based parts. Taps and context-menu requests are turned into current adapter positions
 * before they reach the screen's listeners.
 */
package net.mivorio.dev459376.app646883;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Date;

/**
 * The episode rows of a podcast list screen: title, date, duration, cache status and the saved
 * listening position, in the row layout the screen gives. The current episode's row is activated.
 * A tap and the context menu go to the screen with the playlist index.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.EpisodeHolder> {

    public interface OnEpisodeClickListener {
        void onEpisodeClick(int index);
    }

    public interface OnEpisodeMenuListener {
        void populateContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final OnEpisodeClickListener clickListener;
    private final OnEpisodeMenuListener menuListener;
    private final int rowLayout;
    /**
     * Null is allowed and gives an empty list, since getItemCount then returns 0.
     */
    private Playlist playlist;
    /**
     * Null hides the status label and the progress bar on every row.
     */
    private CacheSnapshot cache;

    public EpisodeAdapter(Context context, OnEpisodeClickListener clickListener, OnEpisodeMenuListener menuListener,
                          Playlist playlist, CacheSnapshot cache, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list may differ, so every row is rebound rather than only the changed ones.
        notifyDataSetChanged();
    }

    /**
     * The cache is the bound cache service, or null once it is unbound.
     */
    public void setCache(CacheSnapshot cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index) {
        // A null result makes onBindViewHolder return early without touching the row.
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public EpisodeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The given layout must hold the five ids EpisodeHolder looks up, because setText and
        // setVisibility are called on them without null checks.
        return new EpisodeHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(EpisodeHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // Set on every bind, true or false, because holders are reused and an old activated state
        // would otherwise stay.
        holder.itemView.setActivated(playlist.isCurrent(position));
        holder.title.setText(item.title != null && item.title.length() > 0
                ? item.title : context.getString(R.string.track_has_no_title));

        // A date that does not parse is shown as the raw feed text. A missing date becomes empty,
        // which hides the view.
        String date = item.date != null ? item.date : "";
        Date parsed = DateParser.parse(date);
        if (parsed != null) {
            date = DateUtils.formatDateTime(context, parsed.getTime(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
        }
        show(holder.date, date);
        show(holder.duration, item.duration > 0 ? TimeFormatter.formatDuration(item.duration) : "");

        // Only episodes that can be downloaded have a cache status.
        boolean cached = cache != null && item.isDownloadable() && !item.type.isLiveStream();
        show(holder.status, cached ? cache.getStatus(item.uri).getLabel(context) : "");

        int savedPosition = cache != null ? cache.getProgress(item.uri) : 0;
        // Both values must be positive. Without a duration there is no maximum to scale against,
        // so the bar is hidden.
        if (savedPosition > 0 && item.duration > 0) {
            // The duration is scaled by 1000 to match the position in milliseconds. For example,
            // 1800 gives a maximum of 1,800,000, so a saved position of 900,000 fills half the
            // bar.
            holder.progress.setMax(item.duration * 1000);
            holder.progress.setProgress(savedPosition);
            holder.progress.setVisibility(View.VISIBLE);
        } else {
            // Hidden explicitly so a reused row does not keep the previous episode's bar.
            holder.progress.setVisibility(View.GONE);
        }
    }

    /**
     * Empty text collapses the view with GONE, so a missing field takes no space in the row.
     */
    private static void show(TextView view, String text) {
        view.setText(text);
        view.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
    }

    class EpisodeHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView date;
        final TextView duration;
        final TextView status;
        final ProgressBar progress;

        EpisodeHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title_text);
            date = (TextView) row.findViewById(R.id.date_text);
            duration = (TextView) row.findViewById(R.id.time_total);
            status = (TextView) row.findViewById(R.id.status_text);
            progress = (ProgressBar) row.findViewById(R.id.episode_progress);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time, so it stays right after the list changes.
            // NO_POSITION comes while the data is being reset or the row is being removed, and
            // such taps are dropped.
            int index = getAdapterPosition();
            if (index != RecyclerView.NO_POSITION) {
                clickListener.onEpisodeClick(index);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Same guard as onClick. With NO_POSITION the listener adds no entries to the menu.
            int index = getAdapterPosition();
            if (index != RecyclerView.NO_POSITION) {
                menuListener.populateContextMenu(menu, index);
            }
        }
    }
}
