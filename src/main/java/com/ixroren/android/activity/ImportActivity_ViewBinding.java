/*
 * Fills ImportActivity's eight @BindView fields from the given root view. This is the binding that
 * ButterKnife.bind(this) in onCreate finds for that class by its name.
 */
package com.ixroren.android.activity;

import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixroren.android.R;

public class ImportActivity_ViewBinding implements Unbinder {

    /**
     * Each lookup finds the view by id under source and checks its type. A missing view, or a view
     * of another class, throws with the field name in the message, so onCreate fails before any
     * listener is attached.
     */
    @UiThread
    public ImportActivity_ViewBinding(ImportActivity target, View source) {
        target.toolbarBack = Utils.findRequiredViewAsType(source, R.id.import_toolbar_back, "field 'toolbarBack'", ImageView.class);
        target.toolbarNewFolder = Utils.findRequiredViewAsType(source, R.id.import_toolbar_new_folder, "field 'toolbarNewFolder'", ImageView.class);
        target.toolbarTitle = Utils.findRequiredViewAsType(source, R.id.import_toolbar_title, "field 'toolbarTitle'", TextView.class);
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.import_recyclerview, "field 'recyclerView'", RecyclerView.class);
        target.breadcrumbsScrollView = Utils.findRequiredViewAsType(source, R.id.import_bar_breadcrumbs, "field 'breadcrumbsScrollView'", HorizontalScrollView.class);
        target.breadcrumbsContainer = Utils.findRequiredViewAsType(source, R.id.import_bar_breadcrumbs_container, "field 'breadcrumbsContainer'", LinearLayout.class);
        target.breadcrumbsDashboard = Utils.findRequiredViewAsType(source, R.id.import_bar_breadcrumbs_home, "field 'breadcrumbsDashboard'", LinearLayout.class);
        target.importButton = Utils.findRequiredViewAsType(source, R.id.import_button, "field 'importButton'", Button.class);
    }

    /**
     * Does nothing, so the activity's fields keep their view references after unbinding.
     */
    @Override
    public void unbind() {
    }
}
