/*
 * Feeds a RecyclerView of comments, or a single placeholder row when there are none. The
 * constructor decides once whether the list is empty, and that flag drives the view type, the row
 * count, which holder is built and whether binding runs, so these four methods must agree on it.
 * Each comment row binds through CommentViewHolder with its position, the comment, the shared
 * action listener and whether it is the last row.
 */
package com.ixroren.android.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixroren.android.R;
import com.ixroren.android.retrofit.model.Comment;
import com.ixroren.android.viewholder.CommentViewHolder;
import com.ixroren.android.viewholder.PlainViewHolder;

import java.util.ArrayList;
import java.util.List;

public class CommentAdapter extends RecyclerView.Adapter {

    public List<Comment> comments;
    private OnCommentActionListener listener;
    /**
     * Set only by the constructor here; because it is public, a caller that later adds comments
     * must clear it for them to appear.
     */
    public boolean empty;

    public CommentAdapter(List<Comment> comments, OnCommentActionListener listener) {
        this.comments = comments;
        this.listener = listener;
        if (comments == null || comments.size() == 0) {
            // Replaced by an empty list so later reads of comments never meet null.
            this.comments = new ArrayList<>();
            this.empty = true;
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (empty) {
            return 0;
        }
        return 1;
    }

    @Override
    public int getItemCount() {
        if (empty) {
            // One row for the placeholder.
            return 1;
        }
        return comments.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (!empty) {
            CommentViewHolder commentHolder = (CommentViewHolder) holder;
            // The last-row flag is true only for the final comment, e.g. position 4 of 5 comments.
            commentHolder.bind(position, comments.get(position), listener, position == comments.size() - 1);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 0 is the empty placeholder; any other type builds a comment row.
        if (viewType != 0) {
            return new CommentViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_view_holder, parent, false));
        }
        return new PlainViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_comments_view_holder, parent, false));

    }

    public interface OnCommentActionListener {
        void onCommentAction(Comment comment, int position);
    }
}
