package com.gartefen.Watts;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Date;

/**
 * Shows a podcast as one row per episode: its title, its publish date and, while a cache index
 * is set, its cache state. A tap on a row opens the episode; a long press opens the activity's
 * context menu for that row.
 */
public class PodcastListAdapter extends PlaylistAdapter
{
    private CacheIndex cacheIndex;

    public PodcastListAdapter(Context context, OnPlaylistListener.ItemClickListener clickListener,
            OnPlaylistListener.ItemMenuListener menuListener, Playlist playlist, CacheIndex cacheIndex)
    {
        super(context, clickListener, menuListener, playlist, R.layout.podcast_row, R.id.podcast_row_title, R.id.podcast_row_state);
        this.cacheIndex = cacheIndex;
    }

    /** Null while the cache service is unbound: the rows then show no cache state. */
    public void setCacheIndex(CacheIndex cacheIndex)
    {
        this.cacheIndex = cacheIndex;
        notifyDataSetChanged();
    }

    /** A date that does not parse is shown as its raw text. */
    @Override
    void bind(ViewHolder holder, AudioItem item)
    {
        Date date = DateParser.parse(item.pubDate);
        if (date != null) {
            holder.date.setText(DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
        } else {
            holder.date.setText(item.pubDate);
        }
        holder.state.setText(cacheIndex != null ? cacheIndex.getItemStatus(item.url).getLabel(context) : "");
    }
}
