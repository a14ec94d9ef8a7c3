/*
 * Shows favourite series as poster cards in a RecyclerView, built on the same movie_item_myrecycle
 * layout as the movie list. onCreateViewHolder makes a SeriesViewHolder, and onBindViewHolder
 * hands it to loadPoster, which has Glide fetch the item's image into the card. Holders animate
 * and raise their card on focus and pass clicks with the adapter position to the listener set
 * through setListener. Elevation changes happen only on Lollipop and later.
 */
package com.britetro.cobra.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.britetro.cobra.R;
import com.britetro.cobra.model.Favourite;

import java.util.List;

public class SeriesAdapter extends RecyclerView.Adapter{

    private Context context;

    private LayoutInflater inflater;
    private List<Favourite> items=null;
    private SeriesItemClickListener listener;
    /**
     * Overwritten on every bind, so it only refers to the item currently being bound.
     */
    private Favourite currentItem;

    public SeriesAdapter(final Context context, List<Favourite> list) {
        this.inflater = LayoutInflater.from(context);
        this.items =null;
        this.items =list;
        this.context =context;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public SeriesViewHolder createHolder(final ViewGroup parent, int viewType) {
        View v = this.inflater.inflate(R.layout.movie_item_myrecycle, parent, false);
        return new SeriesViewHolder(v);
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        // The cast holds because createHolder makes every holder this adapter returns.
        SeriesViewHolder itemHolder = (SeriesViewHolder) holder;
        loadPoster(itemHolder, position);
    }

    public Object getItemAt(int index) {
        return this.items.get(index);
    }

    public void setListener(SeriesItemClickListener listener) {
        this.listener = listener;
    }

    public void loadPoster(SeriesViewHolder holder, int position) {
        currentItem = (Favourite) getItemAt(position);

        try {
            // Crops the poster to fill the view, uses app_logo as both the placeholder and the
            // error image, caches source and resized images on disk, and marks the request high
            // priority.
            RequestOptions options = new RequestOptions().centerCrop()
                    .placeholder(R.drawable.app_logo)
                    .error(R.drawable.app_logo)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .priority(Priority.HIGH);
            // A thrown exception is ignored, so the card keeps whatever the view showed before.
            Glide.with(context).load(currentItem.getImage()).apply(options).into(holder.iconView);
        } catch (Exception ignore) { }

    }

    @Override
    public int getItemCount() {
        // The list is stored as given by the constructor, so it must not be null once the
        // RecyclerView asks for the count.
        return items.size();
    }


    public interface SeriesItemClickListener {
        void onSeriesItemClick(View view, int index);
    }

    public class SeriesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView iconView;


        public SeriesViewHolder(final View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.movie_icon);
            itemView.setOnClickListener(this);
            itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Gaining focus plays scale_in_tv, and losing focus plays scale_out_tv. Both
                    // animations run on every API level.
                    Animation animation;
                    if (hasFocus) {
                        animation = AnimationUtils.loadAnimation(context, R.anim.scale_in_tv);
                        itemView.startAnimation(animation);
                        // View.setElevation exists only from API 21, so older devices get the
                        // scale animation without any change in elevation.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            itemView.setElevation(context.getResources().getDimension(R.dimen.focused_card_elevation));
                        }
                    } else {
                        animation = AnimationUtils.loadAnimation(context, R.anim.scale_out_tv);
                        itemView.startAnimation(animation);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            itemView.setElevation(context.getResources().getDimension(R.dimen.card_elevation));
                        }
                    }
                    // Fill-after makes the card stay at the final scale of the animation instead
                    // of snapping back.
                    animation.setFillAfter(true);
                }
            });
        }

        @Override
        public void onClick(View view) {
            // Nothing happens until a listener is set. getAdapterPosition gives the position at
            // click time and can be RecyclerView.NO_POSITION during a pending layout.
            if (listener != null)
                listener.onSeriesItemClick(view, getAdapterPosition());
        }
    }

}
