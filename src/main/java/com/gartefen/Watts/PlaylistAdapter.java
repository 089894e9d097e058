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
    private final Context context;
    private final OnPlaylistListener.ItemClickListener clickListener;
    private final OnPlaylistListener.ItemMenuListener menuListener;
    Playlist playlist;

    public PlaylistAdapter(Context context, OnPlaylistListener.ItemClickListener clickListener,
            OnPlaylistListener.ItemMenuListener menuListener, Playlist playlist)
    {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View row = LayoutInflater.from(context).inflate(R.layout.playlist_row, parent, false);
        final ViewHolder holder = new ViewHolder(row);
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

    /** Only the current track shows a state, and only while the player is not stopped. */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        holder.position = position;
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        AudioService.PlaybackState state = playlist.playbackState;
        if (playlist.isActiveIndex(position) && state != AudioService.PlaybackState.Stopped) {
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

    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView state;
        int position;

        public ViewHolder(View itemView)
        {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            state = (TextView) itemView.findViewById(R.id.row_state);
        }
    }
}
