// Stand-in for the Android support library's RecyclerView: a LinearLayout that keeps one holder
// per adapter item as a child (no recycling, no scrolling). The layout manager only picks the
// orientation; notifyDataSetChanged rebinds the holders and adds or drops them to match the count.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Every change of adapter, layout manager or data goes through rebuild, which creates and binds
 * all items at once on the calling thread, whereas the library binds only visible items during a
 * later layout pass.
 */
public class RecyclerView extends LinearLayout {

    public static final int NO_POSITION = -1;

    private Adapter<?> adapter;
    private LayoutManager layoutManager;
    private final List<ViewHolder> holders = new ArrayList<>();

    public RecyclerView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        if (layoutManager instanceof LinearLayoutManager) {
            int orientation = ((LinearLayoutManager) layoutManager).orientation;
            setOrientation(orientation == LinearLayoutManager.HORIZONTAL ? HORIZONTAL : VERTICAL);
        }
        if (adapter != null) {
            rebuild(false);
        }
    }

    public void setAdapter(Adapter<?> adapter) {
        if (this.adapter != null) {
            this.adapter.attached.remove(this);
        }
        this.adapter = adapter;
        if (adapter != null && !adapter.attached.contains(this)) {
            adapter.attached.add(this);
        }
        rebuild(true);
    }

    // Binds every item as a child; when fresh, all holders are created anew, otherwise existing
    // holders are rebound and only missing ones created.
    void rebuild(boolean fresh) {
        if (fresh) {
            for (ViewHolder holder : holders) {
                holder.position = NO_POSITION;
            }
            holders.clear();
        }
        removeAllViews();
        if (adapter == null) {
            return;
        }
        int count = adapter.getItemCount();
        while (holders.size() > count) {
            holders.remove(holders.size() - 1).position = NO_POSITION;
        }
        for (int position = 0; position < count; position++) {
            ViewHolder holder;
            if (position < holders.size()) {
                holder = holders.get(position);
            } else {
                // The view type is always 0 here, since this stub's Adapter has no
                // getItemViewType; the library passes each position's view type.
                holder = adapter.onCreateViewHolder(this, 0);
                holders.add(holder);
            }
            bind(adapter, holder, position);
        }
        boolean reverse = layoutManager instanceof LinearLayoutManager
                && ((LinearLayoutManager) layoutManager).reverseLayout;
        for (ViewHolder holder : holders) {
            if (reverse) {
                addView(holder.itemView, 0);
            } else {
                addView(holder.itemView);
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void bind(Adapter adapter, ViewHolder holder, int position) {
        holder.position = position;
        adapter.onBindViewHolder(holder, position);
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        final List<RecyclerView> attached = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        /**
         * Unlike the library, which only marks the data as changed and asks for a new layout, this
         * rebinds every holder straight away.
         */
        public final void notifyDataSetChanged() {
            for (RecyclerView view : new ArrayList<>(attached)) {
                view.rebuild(false);
            }
        }
    }

    public abstract static class ViewHolder {

        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {
    }
}
