/*
 * Performs the ButterKnife binding for FileRowViewHolder. The constructor looks up the icon, both
 * text views and the actions button by id in the row view and assigns each, typed, to the holder's
 * fields, failing with the field name in the message if the layout lacks one. unbind has nothing
 * to release.
 */
package com.ixroren.android.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixroren.android.R;

public class FileRowViewHolder_ViewBinding implements Unbinder {
    @UiThread
    public FileRowViewHolder_ViewBinding(FileRowViewHolder target, View source) {
        target.icon = Utils.findRequiredViewAsType(source, R.id.file_row_view_holder_icon, "field 'icon'", ImageView.class);
        target.topTextView = Utils.findRequiredViewAsType(source, R.id.file_row_view_holder_toptext, "field 'topTextView'", TextView.class);
        target.bottomTextView = Utils.findRequiredViewAsType(source, R.id.file_row_view_holder_bottomtext, "field 'bottomTextView'", TextView.class);
        target.fileActions = Utils.findRequiredViewAsType(source, R.id.file_row_view_holder_file_actions, "field 'fileActions'", ImageView.class);
    }

    @Override
    public void unbind() {
    }
}
