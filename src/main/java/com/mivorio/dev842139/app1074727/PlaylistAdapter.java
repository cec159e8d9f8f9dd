/*
 * Binds a Playlist's AudioItems to RecyclerView rows inflated from a layout the caller supplies,
 * filling text1 and text2 with each item's title and description. Each RowHolder registers itself
 * as its row's click and context-menu listener. It reports the row's current adapter position to
 * the two listener interfaces, so callers work with playlist indices rather than views.
 * setPlaylist swaps the data and redraws every row.
 */
package com.mivorio.dev842139.app1074727;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Shows a playlist's tracks, one row each with the track's title and description. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface OnItemClickListener
    {
        void onItemClick(int index);
    }

    public interface OnItemContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    /**
     * rowLayoutRes must contain TextViews with the ids android.R.id.text1 and text2, which
     * RowHolder looks up.
     */
    PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener contextMenuListener,
                    Playlist playlist, int rowLayoutRes)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // This is a full refresh, since the old and new playlists are not compared.
        notifyDataSetChanged();
    }

    Object getItem(int position)
    {
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount()
    {
        return playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // With attachToRoot false, RecyclerView adds the row itself, while parent still supplies
        // the layout params.
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        final AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;

        RowHolder(View row)
        {
            super(row);
            title = (TextView) row.findViewById(android.R.id.text1);
            description = (TextView) row.findViewById(android.R.id.text2);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a change is pending.
            // The listener receives that value as it is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
