/*
 * Feeds channel rows to an AdapterView and narrows them by a title search. getView reuses a row
 * through the ChannelViewHolder stored in its tag, loads the logo with Picasso and asks
 * AppState.database on each bind whether to show the favourite mark. getFilter hands out one
 * lazily made ChannelFilter. Its result replaces items, the list that getCount, getItem and
 * getView read, and notifyDataSetChanged then redraws the list.
 */
package com.britetro.cobra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.britetro.cobra.R;
import com.britetro.cobra.model.Channel;
import com.britetro.cobra.storage.AppState;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for channels with a title search. The filter searches the list AppState returned
 * when the adapter was built, while the shown list starts as the one passed in and comes back on an
 * empty query.
 */
public class ChannelAdapter extends BaseAdapter implements Filterable {
    private List<Channel> items = null;
    /**
     * Read once in the constructor from AppState.getChannels(). Searches run over this list, not
     * over items, so a second query is not limited to the first query's matches.
     */
    private List<Channel> allChannels;
    /**
     * Kept so that an empty query can bring back the caller's list after items has been replaced
     * by search results.
     */
    private List<Channel> givenItems;
    private LayoutInflater inflater = null;
    private Context context;
    private Channel currentItem;
    ChannelViewHolder currentHolder;
    ChannelFilter filter;

    public ChannelAdapter(Context context, List<Channel> list) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = list;
        givenItems = list;
        this.context =context;
        allChannels = AppState.getChannels();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Filter getFilter() {
        if(filter == null){
            filter = new ChannelFilter();
        }
        return filter;
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the id, so the id of a channel changes whenever a search
        // changes items.
        return i;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {

        // A recycled row with no tag is inflated again, so every row that reaches the cast below
        // carries a ChannelViewHolder.
        if(row ==null || row.getTag() == null){
            row =inflater.inflate(R.layout.channel_item, null);
            currentHolder = new ChannelViewHolder(row);
            row.setTag(currentHolder);
        }else {
            currentHolder = (ChannelViewHolder) row.getTag();
        }

        // currentItem and currentHolder are fields that are overwritten on every call. They only
        // ever refer to the row being bound right now.
        currentItem = (Channel) getItem(position);
        // Picasso shows channel_laoding while the image loads and noimage if it fails. Any
        // exception thrown here is dropped, and the title and favourite mark below are still set.
        try {
            Picasso.with(context)
                    .load(currentItem.getImage())
                    .placeholder(R.drawable.channel_laoding)
                    .error(R.drawable.noimage)
                    .into(currentHolder.menuView);
        }catch (Exception ignore){}

        currentHolder.nameView.setText(currentItem.getTitle());
        // One isFavouriteChannel call is made per bound row, so the mark reflects the database at
        // the moment the row is drawn.
        currentHolder.favView.setVisibility(AppState.database.isFavouriteChannel(currentItem)? View.VISIBLE: View.GONE);
        return row;
    }



    /**
     * Android's Filter calls performFiltering on a worker thread and publishResults on the UI
     * thread, so items is only reassigned on the UI thread.
     */
    class ChannelFilter extends Filter{

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults results = new FilterResults();
            // This is a case-insensitive substring match, since the query and each title are
            // upper-cased first, so "bbc" matches "BBC One". A null or empty query returns the
            // list passed in.
            if(charSequence != null && charSequence.length()>0){
                charSequence = charSequence.toString().toUpperCase();
                ArrayList<Channel> filterList = new ArrayList<Channel>();
                // Matches keep AppState order. For example, the query news against Sky News, CNN
                // and NEWS 24 yields Sky News, then NEWS 24.
                for (int i = 0; i <allChannels.size() ; i++) {
                    if(allChannels.get(i).getTitle().toUpperCase().contains(charSequence)){
                        filterList.add(allChannels.get(i));
                    }
                }
                results.count = filterList.size();
                results.values = filterList;
            }else {
                results.count = givenItems.size();
                results.values = givenItems;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults results) {
            // Swapping the list reference and then notifying makes getCount and getView read the
            // new list on the next layout pass.
            items =(ArrayList<Channel>)results.values;
            notifyDataSetChanged();
        }


    }

    /**
     * Holds the three child views, which are looked up once for each inflated row so that
     * rebinding needs no findViewById.
     */
    class ChannelViewHolder{
        TextView nameView;
         ImageView menuView,favView;




        public ChannelViewHolder(View view) {
            this.nameView = view.findViewById(R.id.chnl_name);
            this.menuView = view.findViewById(R.id.chnl_menu);
            this.favView = view.findViewById(R.id.chnl_fav);
        }


    }
}
