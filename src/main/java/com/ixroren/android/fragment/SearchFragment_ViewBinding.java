/*
 * Binds the search screen's eight views into SearchFragment's fields by resource id when it is
 * constructed with the fragment and its root view. Each lookup is required: a missing view, or one
 * of the wrong type, makes findRequiredViewAsType throw with the quoted field name in the message.
 * unbind is empty, so the fields keep their views afterwards.
 */
package com.ixroren.android.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixroren.android.R;

public class SearchFragment_ViewBinding implements Unbinder {
  @UiThread
  public SearchFragment_ViewBinding(SearchFragment target, View source) {
    // Lookups run in this order, so the first missing id stops binding and the fields after it
    // stay unset.
    target.container = Utils.findRequiredViewAsType(source, R.id.search_container, "field 'container'", ConstraintLayout.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.search_progress_bar, "field 'progressBar'", ProgressBar.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.search_recycler_view, "field 'recyclerView'", RecyclerView.class);
    target.searchButton = Utils.findRequiredViewAsType(source, R.id.search_button, "field 'searchButton'", Button.class);
    target.searchField = Utils.findRequiredViewAsType(source, R.id.fragment_search_field, "field 'searchField'", EditText.class);
    target.toolbarTitle = Utils.findRequiredViewAsType(source, R.id.fragment_search_title, "field 'toolbarTitle'", TextView.class);
    target.toolbarRefresh = Utils.findRequiredViewAsType(source, R.id.fragment_search_refresh_button, "field 'toolbarRefresh'", ImageView.class);
    target.toolbarClose = Utils.findRequiredViewAsType(source, R.id.fragment_search_close_button, "field 'toolbarClose'", ImageView.class);
  }

  @Override
  public void unbind() {
  }
}
