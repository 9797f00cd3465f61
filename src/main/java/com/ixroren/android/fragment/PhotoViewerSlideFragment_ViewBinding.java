/*
 * Assigns PhotoViewerSlideFragment's photo view and loading spinner from the inflated slide layout
 * when ButterKnife.bind runs, failing with an error naming the field if either view is missing or
 * of another type.
 */
package com.ixroren.android.fragment;

import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixroren.android.R;
import com.github.chrisbanes.photoview.PhotoView;

public class PhotoViewerSlideFragment_ViewBinding implements Unbinder {
  @UiThread
  public PhotoViewerSlideFragment_ViewBinding(PhotoViewerSlideFragment target, View source) {
    target.photoView = Utils.findRequiredViewAsType(source, R.id.photo_view, "field 'photoView'", PhotoView.class);
    target.photoLoading = Utils.findRequiredViewAsType(source, R.id.photo_loading, "field 'photoLoading'", ProgressBar.class);
  }

  @Override
  public void unbind() {
  }
}
