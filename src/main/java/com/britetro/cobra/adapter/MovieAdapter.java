/*
 * Shows favourite items as poster cards in a RecyclerView. onCreateViewHolder inflates
 * movie_item_myrecycle into a MovieViewHolder, and onBindViewHolder passes it to loadPoster, which
 * has Glide load the item's image. Each holder scales and raises its card on focus and reports
 * clicks, with the adapter position, to the listener from setListener.
 */
package com.britetro.cobra.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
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

public class MovieAdapter extends RecyclerView.Adapter{

    private Context context;

    private LayoutInflater inflater;
    private List<Favourite> items=null;
    private MovieItemClickListener listener;

    public MovieAdapter(final Context context, List<Favourite> list) {
        this.inflater = LayoutInflater.from(context);
        this.items =null;
        this.items =list;
        this.context =context;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @NonNull
    public MovieViewHolder createHolder(final ViewGroup parent, int viewType) {
        View v = this.inflater.inflate(R.layout.movie_item_myrecycle, parent, false);
        return new MovieViewHolder(v);
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        // The cast holds because createHolder builds every holder this adapter returns.
        MovieViewHolder itemHolder = (MovieViewHolder) holder;
        loadPoster(itemHolder, position);
    }

    public Object getItemAt(int index) {
        return this.items.get(index);
    }

    public void setListener(MovieItemClickListener listener) {
        this.listener = listener;
    }

    public void loadPoster(MovieAdapter.MovieViewHolder holder, int position) {
        // Kept local, so each bind works only with its own item.
        Favourite currentItem = (Favourite) getItemAt(position);
        try {
            // Crops the image to fill the view and shows app_logo both while loading and on
            // failure. Both the source and the resized images are cached on disk, and the request
            // loads ahead of lower-priority ones.
            RequestOptions options = new RequestOptions().centerCrop()
                    .placeholder(R.drawable.app_logo)
                    .error(R.drawable.app_logo)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .priority(Priority.HIGH);

            Glide.with(context).load(currentItem.getImage()).apply(options).into(holder.iconView);
        }catch (Exception ignore){}


    }

    @Override
    public int getItemCount() {
        // The constructor stores the list as given, so it must not be null when the RecyclerView
        // asks for the count.
        return items.size();
    }


    public interface MovieItemClickListener {
        void onMovieItemClick(View view, int index);
    }

    public class MovieViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView iconView;


        public MovieViewHolder(final View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.movie_icon);
            itemView.setOnClickListener(this);
            itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    Animation animation;
                    // On focus the card plays scale_in_tv and rises to focused_card_elevation. On
                    // losing focus it plays scale_out_tv and returns to card_elevation.
                    if (hasFocus) {
                        animation = AnimationUtils.loadAnimation(context, R.anim.scale_in_tv);
                        itemView.startAnimation(animation);
                        itemView.setElevation(context.getResources().getDimension(R.dimen.focused_card_elevation));
                    } else {
                        animation = AnimationUtils.loadAnimation(context, R.anim.scale_out_tv);
                        itemView.startAnimation(animation);
                        itemView.setElevation(context.getResources().getDimension(R.dimen.card_elevation));
                    }
                    // Fill-after keeps the card at the final scale of the animation rather than
                    // letting it snap back.
                    animation.setFillAfter(true);
                }
            });
        }

        @Override
        public void onClick(View view) {
            // Clicks are dropped until a listener is set. The index is the adapter position at
            // click time.
            if (listener != null)
                listener.onMovieItemClick(view, getAdapterPosition());
        }
    }

}
