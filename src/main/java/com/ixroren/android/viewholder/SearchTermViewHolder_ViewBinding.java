/*
 * Performs the ButterKnife binding for SearchTermViewHolder. The constructor finds the container,
 * icon and text view by id in the row view and assigns them to the holder's fields as their widget
 * types, raising an error that names the field when an id is missing. unbind has nothing to
 * release.
 */
package com.ixroren.android.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixroren.android.R;

public class SearchTermViewHolder_ViewBinding implements Unbinder {
    @UiThread
    public SearchTermViewHolder_ViewBinding(SearchTermViewHolder target, View source) {
        target.container = Utils.findRequiredViewAsType(source, R.id.search_term_view_holder_container, "field 'container'", ConstraintLayout.class);
        target.icon = Utils.findRequiredViewAsType(source, R.id.search_term_view_holder_image, "field 'icon'", ImageView.class);
        target.name = Utils.findRequiredViewAsType(source, R.id.search_term_view_holder_text, "field 'name'", TextView.class);
    }

    @Override
    public void unbind() {
    }
}
