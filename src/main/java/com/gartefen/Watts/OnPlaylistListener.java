package com.gartefen.Watts;

import android.view.ContextMenu;

/**
 * What a playlist screen does with its rows.
 */
public interface OnPlaylistListener
{
    interface ItemClickListener
    {
        void onItemClick(int position);
    }

    interface ItemMenuListener
    {
        void onItemContextMenu(ContextMenu menu, int position);
    }
}
