/*
 * Feeds category rows to an AdapterView. Each row has a Picasso-loaded image, a title and a
 * favourite mark, and rows are reused through a LiveColumnViewHolder stored in the tag. The filter
 * reloads all categories from AppState.database on every run. A non-empty query keeps the
 * categories whose id is not among the favourite category ids, while a null or empty query keeps
 * them all. The result replaces items, and the list then redraws.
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
import com.britetro.cobra.model.Category;
import com.britetro.cobra.storage.AppState;

import java.util.ArrayList;
import java.util.List;

public class ColumnRootAdapter extends BaseAdapter implements Filterable {

    private Context context;
    LiveColumnViewHolder holder;
    /**
     * Read by getCount, getItem and getView. It starts as the constructor's list and is replaced
     * by each filter result.
     */
    private List<Category> items = null;
    /**
     * Set only when a filter runs, from AppState.database.getCategories().
     */
    private List<Category> allColumns;
    private LayoutInflater inflater = null;
    private Category currentItem;
    LiveColumnFilter filter;


    public ColumnRootAdapter(Context context, List<Category> list) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = list;
        this.context =context;

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Filter getFilter() {
        if(filter == null){
            filter = new LiveColumnFilter();
        }
        return filter;
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        if(row ==null || row.getTag() == null){
            row =inflater.inflate(R.layout.live_column_item, null);
            holder = new LiveColumnViewHolder(row);
            row.setTag(holder);
        }else{
            holder = (LiveColumnViewHolder) row.getTag();
        }

        currentItem = (Category) getItem(position);
        // Picasso shows channel_laoding while loading and the lock drawable if the image fails. A
        // thrown exception is ignored and the title is still set.
        try {
            Picasso.with(context)
                    .load(currentItem.getImage())
                    .placeholder(R.drawable.channel_laoding)
                    .error(R.drawable.lock)
                    .into(holder.menuView);
        }catch (Exception ignore){}

        holder.nameView.setText(currentItem.getTitle());
        // If the database call throws, the favourite mark keeps the visibility left over from the
        // row's previous binding.
        try {
            holder.favView.setVisibility(AppState.database.isFavouriteCategory(currentItem)? View.VISIBLE: View.GONE);
        } catch (Exception ignore) {
        }

        return row;
    }

    class LiveColumnFilter extends Filter{

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults results = new FilterResults();
            allColumns = AppState.database.getCategories();

            // Only whether the query is empty matters. Its characters are never compared with any
            // category.
            if (charSequence != null && charSequence.length() > 0) {
                List<Category> filterList = new ArrayList<>();

                // keep only categories whose id is not in the hidden list
                for (int i = 0; i < allColumns.size(); i++) {
                    // When the favourite id list is empty, every category passes. For example,
                    // with favourite ids 3 and 7 and categories 3, 5, 7 and 9, only 5 and 9 are
                    // kept.
                    if (AppState.database.getFavouriteCategoryIds().size() == 0 || !AppState.database.getFavouriteCategoryIds().contains(allColumns.get(i).getId())) {
                        filterList.add(allColumns.get(i));
                    }
                }
                results.count = filterList.size();
                results.values = filterList;
            } else {

                results.count = allColumns.size();
                results.values = allColumns;

            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults results) {
            // Runs on the UI thread. Replacing items and notifying makes the list redraw from the
            // new result.
            items =(ArrayList<Category>)results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Caches the name, image and favourite views of one inflated live_column_item row.
     */
    class LiveColumnViewHolder{
        TextView nameView;
        ImageView menuView,favView;




        public LiveColumnViewHolder(View view) {
            this.nameView = view.findViewById(R.id.chnl_name);
            this.menuView = view.findViewById(R.id.chnl_menu);
            this.favView = view.findViewById(R.id.chnl_fav);
        }


    }

}
