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
import butterknife.b.a;

import com.ixroren.android.R;

public class ImportActivity_ViewBinding implements Unbinder {

    @UiThread
    public ImportActivity_ViewBinding(ImportActivity target, View source) {
        target.toolbarBack = a.c(source, R.id.import_toolbar_back, "field 'toolbarBack'", ImageView.class);
        target.toolbarNewFolder = a.c(source, R.id.import_toolbar_new_folder, "field 'toolbarNewFolder'", ImageView.class);
        target.toolbarTitle = a.c(source, R.id.import_toolbar_title, "field 'toolbarTitle'", TextView.class);
        target.recyclerView = a.c(source, R.id.import_recyclerview, "field 'recyclerView'", RecyclerView.class);
        target.breadcrumbsScrollView = a.c(source, R.id.import_bar_breadcrumbs, "field 'breadcrumbsScrollView'", HorizontalScrollView.class);
        target.breadcrumbsContainer = a.c(source, R.id.import_bar_breadcrumbs_container, "field 'breadcrumbsContainer'", LinearLayout.class);
        target.breadcrumbsDashboard = a.c(source, R.id.import_bar_breadcrumbs_home, "field 'breadcrumbsDashboard'", LinearLayout.class);
        target.importButton = a.c(source, R.id.import_button, "field 'importButton'", Button.class);
    }
}
