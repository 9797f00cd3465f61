/*
 * Looks up each of CommentsFragment's bound views in the inflated layout and assigns them to the
 * fragment's fields. The lookups use ButterKnife's required-view helpers, and unbind does nothing.
 */
package com.ixroren.android.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixroren.android.R;

public class CommentsFragment_ViewBinding implements Unbinder {
    /**
     * Each required lookup fails with an exception when the id is missing from source or has
     * another view type. The string argument names the field in that error message.
     */
    @UiThread
    public CommentsFragment_ViewBinding(CommentsFragment target, View source) {
        target.progressBar = Utils.findRequiredViewAsType(source, R.id.comments_layout_progress_bar, "field 'progressBar'", ProgressBar.class);
        target.addProgressBar = Utils.findRequiredViewAsType(source, R.id.comments_layout_add_progress_bar, "field 'addProgressBar'", ProgressBar.class);
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.comments_layout_recycler_view, "field 'recyclerView'", RecyclerView.class);
        // The separator field is a plain View, so it uses the lookup without a type cast.
        target.separator = Utils.findRequiredView(source, R.id.comments_layout_add_comment_separator, "field 'separator'");
        target.commentInput = Utils.findRequiredViewAsType(source, R.id.comments_layout_add_comment_input, "field 'commentInput'", EditText.class);
        target.addCommentButton = Utils.findRequiredViewAsType(source, R.id.comments_layout_add_comment_button, "field 'addCommentButton'", Button.class);
    }

    /**
     * Does not clear the target's fields, so they keep referencing the views after unbind.
     */
    @Override
    public void unbind() {
    }
}
