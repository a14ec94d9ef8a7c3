/*
 * Shows server entries as clickable cards in a RecyclerView. Each card gets a background colour
 * and a bundled drawable chosen by name from the entry. onCreateViewHolder inflates a
 * MenuViewHolder, and onBindViewHolder passes it with its position to loadPoster. Each holder
 * scales and raises its card while it has focus and forwards clicks with the adapter position to
 * the listener from setListener. With no listener set, clicks do nothing.
 */
package com.britetro.cobra.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.britetro.cobra.R;
import com.britetro.cobra.model.ServerInfo;

import java.util.List;

public class MenuAdapter extends RecyclerView.Adapter{

    private Context context;
    private LayoutInflater inflater;
    private MenuItemClickListener listener;
    private List<ServerInfo> items = null;

    public MenuAdapter(Context context, List<ServerInfo> list) {
        this.inflater = LayoutInflater.from(context);
        this.items = list;
        this.context =context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {

        return createHolder(parent, viewType);
    }
    @NonNull
    public MenuViewHolder createHolder(@NonNull final ViewGroup parent, final int viewType) {
        View view = inflater.inflate(R.layout.menu_item, parent, false);
        return new MenuViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {

        // The cast holds because createHolder is where this adapter makes all of its holders.
        MenuViewHolder itemHolder = (MenuViewHolder) holder;
        loadPoster(itemHolder, position);
    }

    public Object getItemAt(int index) {
        return this.items.get(index);
    }

    public void setListener(MenuItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Overwritten on every bind, so it only refers to the entry currently being bound.
     */
    private ServerInfo currentItem;
    public void loadPoster(MenuAdapter.MenuViewHolder holder, int position) {
        currentItem = (ServerInfo) getItemAt(position);

        try {
            // getSecondary() must be a colour string that Color.parseColor accepts, such as
            // #FF0000. If it throws, the icon step below is skipped too, because both steps share
            // one try block.
            holder.backgroundCard.setBackgroundColor(Color.parseColor(currentItem.getSecondary()));
            // getPrimary() is taken as the name of a drawable in this app's package. getIdentifier
            // returns 0 when no drawable has that name.
            int resource_image = context.getResources().getIdentifier(currentItem.getPrimary(), "drawable", context.getPackageName());
            Glide.with(context).load(resource_image).into(holder.iconView);
        }catch (Exception ignore){}

    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    public interface MenuItemClickListener {
        void onMenuItemClick(View view, int index);
    }
    public class MenuViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView iconView;
        CardView backgroundCard;


        public MenuViewHolder(final View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.recycler_icon);
            backgroundCard = itemView.findViewById(R.id.menu_item_background);
            itemView.setOnClickListener(this);
            itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Gaining focus plays scale_in_tv and raises the card to
                    // focused_card_elevation. Losing focus plays scale_out_tv and drops the card
                    // back to card_elevation.
                    Animation animation;
                    if (hasFocus) {
                        animation = AnimationUtils.loadAnimation(context, R.anim.scale_in_tv);
                        itemView.setElevation(context.getResources().getDimension(R.dimen.focused_card_elevation));
                        itemView.startAnimation(animation);

                    } else {
                        animation = AnimationUtils.loadAnimation(context, R.anim.scale_out_tv);
                        itemView.startAnimation(animation);
                        itemView.setElevation(context.getResources().getDimension(R.dimen.card_elevation));
                    }
                    // Fill-after makes the card keep the final scale of the animation instead of
                    // snapping back to normal size when it ends.
                    animation.setFillAfter(true);
                }
            });
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition reports the position at the moment of the click, which can be
            // RecyclerView.NO_POSITION while a layout change is pending.
            if (listener != null)
            listener.onMenuItemClick(view, getAdapterPosition());
        }
    }
}
