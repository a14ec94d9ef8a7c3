/*
 * Binds Comment objects to RecyclerView rows. onCreateViewHolder inflates comment_item, and
 * CommentViewHolder looks up its four views once. onBindViewHolder then fills them for each
 * position. The adapter keeps the list it was given, so changes to that list appear once its owner
 * notifies the adapter.
 */
package com.britetro.cobra.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.britetro.cobra.R;
import com.britetro.cobra.model.Comment;

import java.util.List;

/**
 * RecyclerView adapter for comments: each row shows the name, date, text and rating.
 */
public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentViewHolder> {

    private LayoutInflater inflater;
    private List<Comment> items;

    public CommentAdapter(Context context, List<Comment> list) {
        this.inflater = LayoutInflater.from(context);
        this.items = list;
    }

    @NonNull
    @Override
    public CommentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing the parent with false gives the row the RecyclerView's layout params without
        // attaching it; RecyclerView attaches the row itself.
        View view = inflater.inflate(R.layout.comment_item, parent, false);
        return new CommentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CommentViewHolder holder, int position) {
        Comment comment = items.get(position);
        holder.nameView.setText(comment.getName());
        holder.dateView.setText(comment.getDtime());
        holder.commentView.setText(comment.getComment());
        // A null or empty rating shows zero stars, and "3.5" shows three and a half. Text that is
        // not a number makes Float.parseFloat throw NumberFormatException.
        holder.ratingBar.setRating(TextUtils.isEmpty(comment.getRating()) ? 0f : Float.parseFloat(comment.getRating()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The views are looked up once per holder, so each bind only sets their values.
     */
    public class CommentViewHolder extends RecyclerView.ViewHolder {
        TextView nameView, dateView, commentView;
        RatingBar ratingBar;

        public CommentViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.comment_name);
            dateView = itemView.findViewById(R.id.comment_date);
            commentView = itemView.findViewById(R.id.comment_text);
            ratingBar = itemView.findViewById(R.id.comment_rating);
        }
    }
}
