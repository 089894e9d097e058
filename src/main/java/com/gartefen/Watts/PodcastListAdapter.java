package com.gartefen.Watts;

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
 * Shows a podcast as one row per episode: its title, its publish date and, while a cache index
 * is set, its cache state. A tap on a row opens the episode; a long press opens the activity's
 * context menu for that row.
 */
public class PodcastListAdapter extends RecyclerView.Adapter<PodcastListAdapter.ViewHolder>
{
    private final Context context;
    private final OnPlaylistListener.ItemClickListener clickListener;
    private final OnPlaylistListener.ItemMenuListener menuListener;
    private CacheIndex cacheIndex;
    Playlist playlist;

    public PodcastListAdapter(Context context, OnPlaylistListener.ItemClickListener clickListener,
            OnPlaylistListener.ItemMenuListener menuListener, Playlist playlist, CacheIndex cacheIndex)
    {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheIndex = cacheIndex;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** Null while the cache service is unbound: the rows then show no cache state. */
    public void setCacheIndex(CacheIndex cacheIndex)
    {
        this.cacheIndex = cacheIndex;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View row = LayoutInflater.from(context).inflate(R.layout.podcast_row, parent, false);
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

    /** A date that does not parse is shown as its raw text. */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        holder.position = position;
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        Date date = DateParser.parse(item.pubDate);
        if (date != null) {
            holder.date.setText(DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
        } else {
            holder.date.setText(item.pubDate);
        }
        holder.state.setText(cacheIndex != null ? cacheIndex.getItemStatus(item.url).getLabel(context) : "");
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView date;
        final TextView state;
        int position;

        public ViewHolder(View itemView)
        {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.podcast_row_title);
            date = (TextView) itemView.findViewById(R.id.podcast_row_date);
            state = (TextView) itemView.findViewById(R.id.podcast_row_state);
        }
    }
}
