/*
 * Performs the ButterKnife binding for SearchResultViewHolder. The constructor finds the
 * container, icon, three text views, separator and path container by id in the row view and stores
 * them in the holder's fields. Each is cast to its widget type except the separator, which stays a
 * plain View. A missing id raises an error naming the field, and unbind releases nothing.
 */
package com.ixroren.android.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixroren.android.R;

public class SearchResultViewHolder_ViewBinding implements Unbinder {
    @UiThread
    public SearchResultViewHolder_ViewBinding(SearchResultViewHolder target, View source) {
        target.container = Utils.findRequiredViewAsType(source, R.id.search_result_view_holder_container, "field 'container'", ConstraintLayout.class);
        target.icon = Utils.findRequiredViewAsType(source, R.id.search_result_icon, "field 'icon'", ImageView.class);
        target.fileName = Utils.findRequiredViewAsType(source, R.id.search_result_filename, "field 'fileName'", TextView.class);
        target.fileContent = Utils.findRequiredViewAsType(source, R.id.search_result_content, "field 'fileContent'", TextView.class);
        target.fileDetails = Utils.findRequiredViewAsType(source, R.id.search_result_details, "field 'fileDetails'", TextView.class);
        target.separator = Utils.findRequiredView(source, R.id.search_result_separator, "field 'separator'");
        target.pathContainer = Utils.findRequiredViewAsType(source, R.id.search_result_path_container, "field 'pathContainer'", LinearLayout.class);
    }

    @Override
    public void unbind() {
    }
}
