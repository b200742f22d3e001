/*
 * Binds a Playlist to RecyclerView rows inflated from whatever layout the caller passes, so one
 * adapter can serve several row designs. onCreateViewHolder inflates a row and RowHolder looks up
 * the optional views once. onBindViewHolder then fills those views from the AudioItem at that
 * position and asks getStatusText to choose between the player's state and the cache status. The
 * playlist and the CacheFilter can be swapped at any time through their setters, and each swap
 * rebinds every row. A tap or a long press on a row goes straight to the listeners given to the
 * constructor, with the holder's position at that moment.
 */
package com.mivorio.dev341420.app419900;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The list of a playlist's tracks, one row per track in the screen's row layout. A row shows the
 * views of R.id.row_* it has: title, description, date, duration, status (what the player or the
 * cache is doing with the track) and the now-playing mark. A tap reports the row to the
 * PlaylistItemClickListener, a long press builds the row's context menu through the
 * PlaylistItemMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    /** Gets a tap on a row, by position in the playlist. */
    public interface PlaylistItemClickListener {
        void onPlaylistItemClick(int position);
    }

    /** Fills a row's context menu; group id = action, item id = position. */
    public interface PlaylistItemMenuListener {
        void onTrackMenuCreate(ContextMenu menu, int position);
    }

    /** A screen that hosts this adapter's list. */
    public interface AdapterListener {
    }

    /** A screen with an ad container that loads its ads after its content is shown. */
    public interface AdLoadListener {
        void onDelayedAdLoad();
    }

    private final Context context;
    private final PlaylistItemClickListener clickListener;
    private final PlaylistItemMenuListener menuListener;
    /**
     * Layout resource inflated for every row. Any R.id.row_* view this layout lacks is looked up
     * as null and then skipped when binding.
     */
    private final int rowLayout;
    /**
     * May be null. The adapter then counts no rows, and getItem returns null for every position.
     */
    private Playlist playlist;
    private CacheFilter cacheFilter;

    /**
     * Same as the full constructor with no CacheFilter, so rows show only the player's state until
     * setCacheFilter is called.
     */
    public PlaylistAdapter(Context context, PlaylistItemClickListener clickListener, PlaylistItemMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        this(context, clickListener, menuListener, playlist, null, rowLayout);
    }

    public PlaylistAdapter(Context context, PlaylistItemClickListener clickListener, PlaylistItemMenuListener menuListener,
            Playlist playlist, CacheFilter cacheFilter, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheFilter = cacheFilter;
        this.rowLayout = rowLayout;
    }

    /**
     * Replaces the whole list and rebinds every visible row. Passing null leaves the list with no
     * rows.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        this.notifyDataSetChanged();
    }

    /** The cache whose status the rows show; null shows none. */
    public void setCacheFilter(CacheFilter cacheFilter) {
        this.cacheFilter = cacheFilter;
        this.notifyDataSetChanged();
    }

    /** The track at a position, null outside the playlist. */
    public AudioItem getItem(int position) {
        // A position taken from getAdapterPosition can be -1 for a row no longer bound;
        // isValidIndex is asked first, so such a position gives null instead of reaching
        // playlist.getItem.
        return this.playlist != null && this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself. The parent is still
        // passed so the layout's root LayoutParams are applied.
        return new RowHolder(LayoutInflater.from(this.context).inflate(this.rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = this.getItem(position);
        // A position with no track leaves the holder as it was.
        if(item == null) {
            return;
        }

        boolean current = this.playlist.isCurrentIndex(position);
        // The activated state is set on the whole row, so drawables in the row layout that use
        // state_activated follow the current track.
        holder.itemView.setActivated(current);
        // The title falls back to the URL when it is null or has zero length. hideWhenEmpty is
        // false, so the title view is never hidden here.
        setText(holder.title, item.title != null && item.title.length() > 0 ? item.title : item.url, false);
        setText(holder.description, item.description, true);
        // A date that DateParser can read is shown as a localized, abbreviated date with no time.
        // A string it cannot parse is shown as stored, and a null one hides the view.
        Date date = DateParser.parse(item.date);
        setText(holder.date, date != null ? DateUtils.formatDateTime(this.context, date.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : item.date, true);
        // A duration of zero or less counts as unknown and hides the view. Any positive number of
        // seconds is formatted by TimeFormatter.
        setText(holder.duration, item.duration > 0 ? TimeFormatter.formatSeconds(item.duration) : null, true);
        setText(holder.status, this.getStatusText(item, current), true);
        if(holder.nowPlaying != null) {
            // INVISIBLE rather than GONE keeps the mark's space in the row. The mark shows only
            // for the current track while the player state is non-null and not Stopped.
            holder.nowPlaying.setVisibility(current && this.playlist.playerState != null
                    && this.playlist.playerState != AudioService.PlaybackState.Stopped ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * What happens to the track: the player's state for the current track while it is not
     * stopped, else its cache status; "" when nothing does.
     */
    String getStatusText(AudioItem item, boolean current) {
        // The player state wins only for the current track. Stopped, or any state not listed,
        // falls through to the cache check. For example, a stopped current track that is already
        // downloaded shows the downloaded status.
        if(current && this.playlist.playerState != null) {
            switch(this.playlist.playerState) {
                case Preparing:
                    return this.context.getString(R.string.buffering);
                case Playing:
                    return this.context.getString(R.string.status_playing);
                case Paused:
                    return this.context.getString(R.string.status_paused);
                default:
                    break;
            }
        }

        // Without a filter or a URL no lookup is made. A null status or an unlisted one also ends
        // in the empty result.
        if(this.cacheFilter != null && item.url != null) {
            CacheItem.CacheItemStatus status = this.cacheFilter.getStatus(item.url);
            if(status != null) {
                switch(status) {
                    case QUEUED:
                        return this.context.getString(R.string.status_queued);
                    case DOWNLOADING:
                        return this.context.getString(R.string.status_downloading);
                    case DOWNLOADED:
                        return this.context.getString(R.string.status_downloaded);
                    case ERROR:
                        return this.context.getString(R.string.status_download_failed);
                    default:
                        break;
                }
            }
        }

        return "";
    }

    /**
     * Each row view is optional per layout, so a null view is skipped. Visibility is changed only
     * when hideWhenEmpty is set, and then null or zero-length text gives GONE.
     */
    private static void setText(TextView view, String text, boolean hideWhenEmpty) {
        if(view != null) {
            view.setText(text);
            if(hideWhenEmpty) {
                view.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * An inner class, so its handlers can reach the adapter's listeners. Any of its view fields
     * may be null when the layout lacks that id.
     */
    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView date;
        final TextView duration;
        final TextView status;
        final View nowPlaying;

        RowHolder(View row) {
            super(row);
            this.title = (TextView)row.findViewById(R.id.row_title);
            this.description = (TextView)row.findViewById(R.id.row_description);
            this.date = (TextView)row.findViewById(R.id.row_date);
            this.duration = (TextView)row.findViewById(R.id.row_duration);
            this.status = (TextView)row.findViewById(R.id.row_status);
            this.nowPlaying = row.findViewById(R.id.row_now_playing);
            // The holder handles both events itself, so the position is read from
            // getAdapterPosition when the event happens, not when the row was bound.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        public void onClick(View v) {
            if(PlaylistAdapter.this.clickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
                // removed; the listener receives that value unchanged, and getItem maps it to
                // null.
                PlaylistAdapter.this.clickListener.onPlaylistItemClick(this.getAdapterPosition());
            }
        }

        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if(PlaylistAdapter.this.menuListener != null) {
                PlaylistAdapter.this.menuListener.onTrackMenuCreate(menu, this.getAdapterPosition());
            }
        }
    }
}
