/*
 * Assigns PhotoViewerActivity's close button and title views from the given root view by id.
 * findRequiredViewAsType fails when either view is missing or of the wrong type. unbind does
 * nothing, so the fields keep their view references.
 */
package com.ixroren.android.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixroren.android.R;

public class PhotoViewerActivity_ViewBinding implements Unbinder {
  @UiThread
  public PhotoViewerActivity_ViewBinding(PhotoViewerActivity target, View view) {
    target.closeButton = Utils.findRequiredViewAsType(view, R.id.photo_preview_close_button, "field 'closeButton'", ImageView.class);
    target.toolbarTitle = Utils.findRequiredViewAsType(view, R.id.photo_preview_title, "field 'toolbarTitle'", TextView.class);
  }

  @Override
  public void unbind() {
  }
}
