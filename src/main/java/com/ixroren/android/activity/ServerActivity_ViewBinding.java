/*
 * Fills ServerActivity's view fields from a root view with one lookup by resource id per field,
 * and later clears them all in unbind. The field list appears twice, once in the constructor and
 * once in unbind, so adding or removing a bound field means editing both. The binding holds its
 * activity until unbind and refuses any use after that.
 */
package com.ixroren.android.activity;

import android.view.View;
import com.google.android.material.appbar.AppBarLayout;
import android.widget.Button;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.constraintlayout.motion.widget.MotionLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixroren.android.R;

/**
 * Binds ServerActivity's @BindView fields to the views of its layout, as ButterKnife.bind(this) expects.
 */
public class ServerActivity_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind; null marks a binding that has already been
   * released.
   */
  private ServerActivity target;

  /**
   * Searches the whole window's decor view, so the activity's content view must already be set or
   * every required lookup fails.
   */
  @UiThread
  public ServerActivity_ViewBinding(ServerActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Every lookup is required. A missing id, or a view of another class, throws at once with the
   * quoted field name in the message instead of leaving a null field. Binding stops at the first
   * failure, so the fields after it stay unset.
   */
  @UiThread
  public ServerActivity_ViewBinding(ServerActivity target, View source) {
    this.target = target;

    target.appBarLayout = Utils.findRequiredViewAsType(source, R.id.app_bar_layout, "field 'appBarLayout'", AppBarLayout.class);
    target.collapsingToolbarLayout = Utils.findRequiredViewAsType(source, R.id.collapsing_toolbar_layout, "field 'collapsingToolbarLayout'", CollapsingToolbarLayout.class);
    target.drawer = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'drawer'", DrawerLayout.class);
    target.drawerFiles = Utils.findRequiredViewAsType(source, R.id.drawer_files, "field 'drawerFiles'", TextView.class);
    target.drawerName = Utils.findRequiredViewAsType(source, R.id.drawer_name, "field 'drawerName'", TextView.class);
    target.drawerPicture = Utils.findRequiredViewAsType(source, R.id.drawer_picture, "field 'drawerPicture'", ImageView.class);
    target.folderActionsFAB = Utils.findRequiredViewAsType(source, R.id.folder_actions_fab, "field 'folderActionsFAB'", FloatingActionButton.class);
    // Field and id names differ here and in drawerShares below, which use right_ ids. A layout
    // rename must match the id, not the field name.
    target.fragmentContainer = Utils.findRequiredViewAsType(source, R.id.right_fragment_container, "field 'fragmentContainer'", FrameLayout.class);
    target.drawerShares = Utils.findRequiredViewAsType(source, R.id.right_layout_shares, "field 'drawerShares'", TextView.class);
    target.toolbarBreadcrumbsContainer = Utils.findRequiredViewAsType(source, R.id.toolbar_breadcrumbs_container, "field 'toolbarBreadcrumbsContainer'", LinearLayout.class);
    target.toolbarBreadcrumbsDashboard = Utils.findRequiredViewAsType(source, R.id.toolbar_breadcrumbs_dashboard, "field 'toolbarBreadcrumbsDashboard'", LinearLayout.class);
    target.toolbarBreadcrumbsScrollView = Utils.findRequiredViewAsType(source, R.id.toolbar_breadcrumbs_scroll_view, "field 'toolbarBreadcrumbsScrollView'", HorizontalScrollView.class);
    // The edit-mode toolbar actions are bound as ImageView. The layout may use any ImageView
    // subclass for them, but not a plain View.
    target.toolbarEditCopy = Utils.findRequiredViewAsType(source, R.id.toolbar_copy, "field 'toolbarEditCopy'", ImageView.class);
    target.toolbarEditDelete = Utils.findRequiredViewAsType(source, R.id.toolbar_delete, "field 'toolbarEditDelete'", ImageView.class);
    target.toolbarEditTitle = Utils.findRequiredViewAsType(source, R.id.toolbar_edit_title, "field 'toolbarEditTitle'", TextView.class);
    target.toolbarFolderActions = Utils.findRequiredViewAsType(source, R.id.toolbar_folder_actions, "field 'toolbarFolderActions'", ImageView.class);
    target.toolbarIcon = Utils.findRequiredViewAsType(source, R.id.toolbar_icon, "field 'toolbarIcon'", ImageView.class);
    target.toolbarMenu = Utils.findRequiredViewAsType(source, R.id.toolbar_menu, "field 'toolbarMenu'", ImageView.class);
    // The layout must hold a MotionLayout or a subclass here. A plain ConstraintLayout fails the
    // cast, even though MotionLayout extends it.
    target.toolbarMotionContainer = Utils.findRequiredViewAsType(source, R.id.toolbar_motion_container, "field 'toolbarMotionContainer'", MotionLayout.class);
    target.toolbarSearch = Utils.findRequiredViewAsType(source, R.id.toolbar_search, "field 'toolbarSearch'", ImageView.class);
    target.toolbarTitle = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'toolbarTitle'", TextView.class);
    target.drawerLogout = Utils.findRequiredViewAsType(source, R.id.drawer_logout, "field 'drawerLogout'", LinearLayout.class);
    target.drawerDashboard = Utils.findRequiredViewAsType(source, R.id.drawer_dashboard, "field 'drawerDashboard'", LinearLayout.class);
    target.drawerSettings = Utils.findRequiredViewAsType(source, R.id.drawer_settings, "field 'drawerSettings'", LinearLayout.class);
    target.drawerShared = Utils.findRequiredViewAsType(source, R.id.drawer_shared, "field 'drawerShared'", LinearLayout.class);
    target.drawerOffline = Utils.findRequiredViewAsType(source, R.id.drawer_offline, "field 'drawerOffline'", LinearLayout.class);
    target.drawerRecent = Utils.findRequiredViewAsType(source, R.id.drawer_recent, "field 'drawerRecent'", LinearLayout.class);
    target.drawerStarred = Utils.findRequiredViewAsType(source, R.id.drawer_starred, "field 'drawerStarred'", LinearLayout.class);
    target.toolbarEditClose = Utils.findRequiredViewAsType(source, R.id.toolbar_edit_close, "field 'toolbarEditClose'", ImageView.class);
    // Typed as ConstraintLayout, so a MotionLayout at this id would also pass.
    target.toolbarEditLayout = Utils.findRequiredViewAsType(source, R.id.toolbar_edit_layout, "field 'toolbarEditLayout'", ConstraintLayout.class);
    // Both buttons are bound as Button, so a Button subclass in the layout also satisfies the
    // check.
    target.drawerOfflineSync = Utils.findRequiredViewAsType(source, R.id.drawer_offline_sync, "field 'drawerOfflineSync'", Button.class);
    target.serverEditButton = Utils.findRequiredViewAsType(source, R.id.server_edit_button, "field 'serverEditButton'", Button.class);
    target.toolbarEditMove = Utils.findRequiredViewAsType(source, R.id.toolbar_edit_move, "field 'toolbarEditMove'", ImageView.class);
  }

  /**
   * Release happens only once. The target is cleared before the fields, so a second call throws
   * instead of touching an already released activity.
   */
  @Override
  @CallSuper
  public void unbind() {
    // Read into a local first so the fields can still be cleared after this.target is already
    // null.
    ServerActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every field drops the activity's references to the views. Any code that reads these
    // fields afterwards gets null.
    target.appBarLayout = null;
    target.collapsingToolbarLayout = null;
    target.drawer = null;
    target.drawerFiles = null;
    target.drawerName = null;
    target.drawerPicture = null;
    target.folderActionsFAB = null;
    target.fragmentContainer = null;
    target.drawerShares = null;
    target.toolbarBreadcrumbsContainer = null;
    target.toolbarBreadcrumbsDashboard = null;
    target.toolbarBreadcrumbsScrollView = null;
    target.toolbarEditCopy = null;
    target.toolbarEditDelete = null;
    target.toolbarEditTitle = null;
    target.toolbarFolderActions = null;
    target.toolbarIcon = null;
    target.toolbarMenu = null;
    target.toolbarMotionContainer = null;
    target.toolbarSearch = null;
    target.toolbarTitle = null;
    target.drawerLogout = null;
    target.drawerDashboard = null;
    target.drawerSettings = null;
    target.drawerShared = null;
    target.drawerOffline = null;
    target.drawerRecent = null;
    target.drawerStarred = null;
    target.toolbarEditClose = null;
    target.toolbarEditLayout = null;
    target.drawerOfflineSync = null;
    target.serverEditButton = null;
    target.toolbarEditMove = null;
  }
}
