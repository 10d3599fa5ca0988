/*
 * A RecyclerView adapter that reads its rows straight from a Playlist held by reference, so what
 * it shows changes only when setPlaylist or a notify call redraws it. Each holder gets its tap and
 * long-press listeners once, at creation. Those listeners look up the row's adapter position when
 * the event happens and pass it to the two listener interfaces. Binding picks a title, falling
 * back to the URL. It picks a state icon by comparing the row position with the playlist's current
 * index and reading the playlist's playbackState.
 */
package com.daltalix.bestcoveranime;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each: the title, and for the playlist's current track an
 * icon telling whether it plays or is paused (from the playlist's playbackState). A tap goes to
 * the ItemClickListener, a long press opens a context menu that the ContextMenuListener fills.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackViewHolder>
{
    /**
     * Told when a row is tapped.
     */
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    /**
     * Fills the context menu of a long-pressed row; the activity's onContextItemSelected then
     * handles the chosen item.
     */
    public interface ContextMenuListener
    {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Holds the title and state views of one row.
     */
    static class TrackViewHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final ImageView state;

        /**
         * findViewById gives null when the row layout lacks an id, which is why binding checks
         * both views before using them.
         */
        TrackViewHolder(View row)
        {
            super(row);
            title = (TextView) row.findViewById(R.id.track_row_title);
            state = (ImageView) row.findViewById(R.id.track_row_state);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * Not final: setPlaylist replaces it and it may be null, which getItemCount and getItem treat
     * as an empty list.
     */
    private Playlist playlist;

    public TrackAdapter(Context context, ItemClickListener clickListener,
        ContextMenuListener menuListener, Playlist playlist, int rowLayoutRes)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Shows another playlist (or none) and redraws the list.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Every row is rebound, since the new playlist may differ in size, titles and current
        // track.
        notifyDataSetChanged();
    }

    /**
     * The track at the position, or null when there is none.
     */
    public AudioItem getItem(int position)
    {
        // A missing playlist and an index that isValidIndex rejects both give null, so itemAt is
        // reached only for positions the playlist accepts.
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return null;
        }
        return playlist.itemAt(position);
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed so
        // the row's layout params are made for it.
        View row = inflater.inflate(rowLayoutRes, parent, false);
        // This is final so the anonymous listeners can capture it; they read its position at event
        // time, because one holder is rebound to many positions.
        final TrackViewHolder holder = new TrackViewHolder(row);

        row.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // NO_POSITION comes while adapter updates are pending or the holder was removed;
                // the tap is then dropped rather than sent with a wrong index.
                int position = holder.getAdapterPosition();
                if (clickListener != null && position != RecyclerView.NO_POSITION)
                {
                    clickListener.onItemClick(position);
                }
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                ContextMenu.ContextMenuInfo menuInfo)
            {
                // The same position lookup and guard as the tap, so a menu is filled only for a
                // row the adapter still knows.
                int position = holder.getAdapterPosition();
                if (menuListener != null && position != RecyclerView.NO_POSITION)
                {
                    menuListener.onCreateContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position)
    {
        AudioItem item = getItem(position);
        // A null or empty title falls back to the track URL; with no item the text is null, which
        // clears a recycled row's old title.
        String title = (item != null ? item.title : null);
        if ((title == null || title.length() == 0) && item != null)
        {
            title = item.url;
        }
        if (holder.title != null)
        {
            holder.title.setText(title);
        }

        // Only the playlist's current track shows a state, and only while it plays or is paused
        // (or is being prepared to play).
        AudioService.PlaybackState state =
            (playlist != null && playlist.currentIndex() == position ? playlist.playbackState
                : null);
        // The state is null for every row but the current one, so those rows fall through to
        // INVISIBLE below.
        if (holder.state != null)
        {
            if (state == AudioService.PlaybackState.Playing
                || state == AudioService.PlaybackState.Preparing)
            {
                holder.state.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                holder.state.setVisibility(View.VISIBLE);
            }
            else if (state == AudioService.PlaybackState.Paused)
            {
                holder.state.setImageResource(R.drawable.ic_pause_black_24dp);
                holder.state.setVisibility(View.VISIBLE);
            }
            else
            {
                // INVISIBLE keeps the icon's space in the row, and it also hides an icon that a
                // recycled holder showed for another track.
                holder.state.setVisibility(View.INVISIBLE);
            }
        }
    }
}
