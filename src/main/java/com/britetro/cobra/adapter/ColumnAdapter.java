/*
 * Backs a list of SeriesGroup rows with the episode_item layout, putting each group's title in its
 * chnl_name text. A row Android hands back is reused instead of being inflated again.
 */
package com.britetro.cobra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.britetro.cobra.R;
import com.britetro.cobra.model.SeriesGroup;

import java.util.List;

/**
 * List adapter for a series' seasons; each row shows the season title.
 */
public class ColumnAdapter extends BaseAdapter {

    private List<SeriesGroup> items;
    private LayoutInflater inflater;

    public ColumnAdapter(Context context, List<SeriesGroup> list) {
        this.items = list;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        // The id is the position itself, so ids shift whenever the list changes.
        return i;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // Only a missing row is inflated. The text is set on every call, so a reused row never
        // keeps the previous group's title.
        if (row == null) {
            row = inflater.inflate(R.layout.episode_item, null);
        }
        TextView nameView = row.findViewById(R.id.chnl_name);
        nameView.setText(items.get(position).getTitle());
        return row;
    }
}
