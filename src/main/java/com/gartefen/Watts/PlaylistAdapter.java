package com.gartefen.Watts;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist as one row per track: its title and, for the current track, the player state.
 * A tap on a row plays it; a long press opens the activity's context menu for that row.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
    final Context context;
    private final OnPlaylistListener.ItemClickListener clickListener;
    private final OnPlaylistListener.ItemMenuListener menuListener;
    private final int rowLayout;
    private final int titleId;
    private final int stateId;
    Playlist playlist;

    public PlaylistAdapter(Context context, OnPlaylistListener.ItemClickListener clickListener,
            OnPlaylistListener.ItemMenuListener menuListener, Playlist playlist)
    {
        this(context, clickListener, menuListener, playlist, R.layout.playlist_row, R.id.row_title, R.id.row_state);
    }

    /** For an adapter with its own row layout: the ids of the row's title and state views. */
    PlaylistAdapter(Context context, OnPlaylistListener.ItemClickListener clickListener,
            OnPlaylistListener.ItemMenuListener menuListener, Playlist playlist, int rowLayout, int titleId, int stateId)
    {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
        this.titleId = titleId;
        this.stateId = stateId;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View row = LayoutInflater.from(context).inflate(rowLayout, parent, false);
        final ViewHolder holder = new ViewHolder(row, titleId, stateId);
        row.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                clickListener.onItemClick(holder.position);
            }
        });
        // The menu is built through the activity window, so a choice comes back to the
        // activity's onContextItemSelected.
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
            {
                menuListener.onItemContextMenu(menu, holder.position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        holder.position = position;
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        bind(holder, item);
    }

    /**
     * What a row shows besides its title, each adapter its own: here only the current track
     * shows a state, and only while the player is not stopped.
     */
    void bind(ViewHolder holder, AudioItem item)
    {
        AudioService.PlaybackState state = playlist.playbackState;
        if (playlist.isActiveIndex(holder.position) && state != AudioService.PlaybackState.Stopped) {
            holder.state.setText(state.name());
        } else {
            holder.state.setText("");
        }
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    /** The date is only in podcast rows (null in the others). */
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView state;
        final TextView date;
        int position;

        public ViewHolder(View itemView, int titleId, int stateId)
        {
            super(itemView);
            title = (TextView) itemView.findViewById(titleId);
            state = (TextView) itemView.findViewById(stateId);
            date = (TextView) itemView.findViewById(R.id.podcast_row_date);
        }
    }
}
