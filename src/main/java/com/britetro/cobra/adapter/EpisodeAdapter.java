/*
 * Feeds episodes to an AdapterView using the movies_column_item row layout and reuses rows through
 * the GroupViewHolder stored in the tag. Each bind writes the episode's getId() into the
 * group_name view, which scrolls once as a marquee, and its getName() into the group_num view.
 */
package com.britetro.cobra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.britetro.cobra.R;
import com.britetro.cobra.model.Episode;

import java.util.List;

public class EpisodeAdapter extends BaseAdapter {


    private List<Episode> items = null;
    private LayoutInflater inflater = null;
    private Context context;
    private Episode currentItem;
    GroupViewHolder holder;

    public EpisodeAdapter(Context context, List<Episode> list) {
        this.items = list;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context =context;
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
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // A row without a holder tag is inflated fresh, so the cast below always finds a
        // GroupViewHolder.
        if(row ==null || row.getTag() == null){
            row =inflater.inflate(R.layout.movies_column_item, null);
            holder = new GroupViewHolder(row);
            row.setTag(holder);
        }else{
            holder = (GroupViewHolder) row.getTag();
        }

        currentItem = (Episode) getItem(position);

        holder.nameView.setText(currentItem.getId());
        // Selecting the view is what starts a marquee scroll when the layout makes the text a
        // marquee. The limit of 1 stops it after one pass.
        holder.nameView.setSelected(true);
        holder.nameView.setMarqueeRepeatLimit(1);
        holder.numView.setText(currentItem.getName());

        return row;
    }

    /**
     * Keeps the two text views found once per inflated row.
     */
    class GroupViewHolder{
        TextView numView,nameView;


        public GroupViewHolder(View view) {
            this.numView = view.findViewById(R.id.group_num);
            this.nameView = view.findViewById(R.id.group_name);
        }


    }

}
