/*
 * Connects FileListViewFragment's annotated view fields to the views of its inflated layout.
 * ButterKnife.bind in the fragment leads to this constructor, which looks up each of the nine
 * views by resource id in the given root and stores it in the matching field.
 */
package com.ixroren.android.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.UiThread;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixroren.android.R;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.github.clans.fab.FloatingActionMenu;

public class FileListViewFragment_ViewBinding implements Unbinder {
  /**
   * Every lookup is required: a missing view or one of another type fails with an error naming the
   * field, so layout ids and field types must be changed together.
   */
  @UiThread
  public FileListViewFragment_ViewBinding(FileListViewFragment target, View source) {
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.fragment_filelist_refresh, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    target.bottomSheetLayout = Utils.findRequiredViewAsType(source, R.id.fragment_filelist_file_actions_menu, "field 'bottomSheetLayout'", BottomSheetLayout.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.fragment_filelist_recyclerview, "field 'recyclerView'", RecyclerView.class);
    target.snackContainer = Utils.findRequiredViewAsType(source, R.id.fragment_filelist_snack_container, "field 'snackContainer'", CoordinatorLayout.class);
    target.floatingActionMenu = Utils.findRequiredViewAsType(source, R.id.fragment_filelist_folder_actions, "field 'floatingActionMenu'", FloatingActionMenu.class);
    target.loader = Utils.findRequiredViewAsType(source, R.id.fragment_filelist_loader, "field 'loader'", ProgressBar.class);
    target.retryButton = Utils.findRequiredViewAsType(source, R.id.fragment_filelist_retry, "field 'retryButton'", Button.class);
    target.uploadOnlyContainer = Utils.findRequiredViewAsType(source, R.id.fragment_filelist_upload_only_container, "field 'uploadOnlyContainer'", LinearLayout.class);
    target.uploadOnlyButton = Utils.findRequiredViewAsType(source, R.id.fragment_filelist_upload_only_button, "field 'uploadOnlyButton'", Button.class);
  }

  @Override
  public void unbind() {
  }
}
