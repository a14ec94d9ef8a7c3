/*
 * Fills channel_item grid cells for a list of Favourite items. Picasso loads each poster, the
 * title is set, and a marker appears when AppState.database lists the item as a favourite under
 * AppState.volumeLevel. The adapter reads the caller's list on every getView, so MoviesActivity
 * refills that list and calls notifyDataSetChanged.
 */
package com.britetro.cobra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.britetro.cobra.R;
import com.britetro.cobra.model.Favourite;
import com.britetro.cobra.storage.AppState;

import java.util.List;

/**
 * Grid adapter for the movies or series of one category: poster, title and a marker for the
 * items in the favourites of the current volumeLevel.
 */
public class MovieGridAdapter extends BaseAdapter {

    /**
     * This is the caller's list, not a copy, so its size and order are the grid's.
     */
    private List<Favourite> items;
    private LayoutInflater inflater;
    private Context context;

    public MovieGridAdapter(Context context, List<Favourite> list) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // A recycled row is reused, and every view in it is set below, so no poster, title or
        // marker from an earlier item stays.
        if (row == null) {
            row = inflater.inflate(R.layout.channel_item, null);
        }
        Favourite item = items.get(position);
        ImageView posterView = row.findViewById(R.id.chnl_menu);
        TextView nameView = row.findViewById(R.id.chnl_name);
        ImageView favView = row.findViewById(R.id.chnl_fav);

        // Image failures are dropped so that the title and marker are still set.
        try {
            // The placeholder shows while the image loads, and noimage shows if the load fails.
            Picasso.with(context)
                    .load(item.getImage())
                    .placeholder(R.drawable.channel_laoding)
                    .error(R.drawable.noimage)
                    .into(posterView);
        } catch (Exception ignore) {}

        nameView.setText(item.getTitle());
        // The database is asked for every cell that is bound, so the marker follows the stored
        // state at bind time. After a toggle, the grid must be redrawn for the marker to change.
        favView.setVisibility(AppState.database.isFavourite(item, AppState.volumeLevel) ? View.VISIBLE : View.GONE);
        return row;
    }
}
