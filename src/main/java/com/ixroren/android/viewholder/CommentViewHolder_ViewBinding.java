/*
 * Performs the ButterKnife view binding for CommentViewHolder. The constructor finds each view by
 * id in the given row view and stores it in the matching holder field, keeping the separator as a
 * plain View and casting the rest to their widget types. The field descriptions go into the error
 * raised when a required id is missing from the layout. unbind has nothing to release.
 */
package com.ixroren.android.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixroren.android.R;

public class CommentViewHolder_ViewBinding implements Unbinder {
    @UiThread
    public CommentViewHolder_ViewBinding(CommentViewHolder target, View source) {
        target.commentSeparator = Utils.findRequiredView(source, R.id.comment_separator, "field 'commentSeparator'");
        target.commentText     = Utils.findRequiredViewAsType(source, R.id.comment_text, "field 'commentText'", TextView.class);
        target.commentWhen     = Utils.findRequiredViewAsType(source, R.id.comment_when, "field 'commentWhen'", TextView.class);
        target.commentWho      = Utils.findRequiredViewAsType(source, R.id.comment_who, "field 'commentWho'", TextView.class);
        target.profilePicture  = Utils.findRequiredViewAsType(source, R.id.comment_profile_picture, "field 'profilePicture'", ImageView.class);
        target.deleteButton    = Utils.findRequiredViewAsType(source, R.id.comment_delete, "field 'deleteButton'", ImageView.class);
    }

    @Override
    public void unbind() {
    }
}
