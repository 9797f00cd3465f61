/*
 * Fills the preview fragment's view fields by looking up each layout id in the inflated view, as
 * ButterKnife.bind triggers. findRequiredViewAsType fails when a view is missing or of the wrong
 * type, and the quoted field description goes into that error. unbind clears nothing.
 */
package com.ixroren.android.fragment;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixroren.android.R;
import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class PreviewFragment_ViewBinding implements Unbinder {
    @UiThread
    public PreviewFragment_ViewBinding(PreviewFragment target, View source) {
        target.webView = Utils.findRequiredViewAsType(source, R.id.fragment_preview_webview, "field 'webView'", WebView.class);
        target.pdfView = Utils.findRequiredViewAsType(source, R.id.fragment_preview_pdfView, "field 'pdfView'", PDFView.class);
        target.loader = Utils.findRequiredViewAsType(source, R.id.fragment_preview_loader, "field 'loader'", ProgressBar.class);
        target.fabRight = Utils.findRequiredViewAsType(source, R.id.fragment_preview_fab_right, "field" +
                " 'fabRight'", FloatingActionButton.class);
        target.fabLeft = Utils.findRequiredViewAsType(source, R.id.fragment_preview_fab_left, "field " +
                "'fabLeft'", FloatingActionButton.class);
        target.toolbarTitle = Utils.findRequiredViewAsType(source, R.id.fragment_preview_title, "field 'toolbarTitle'", TextView.class);
        target.closeButton = Utils.findRequiredViewAsType(source, R.id.fragment_preview_close_button, "field" +
                " 'closeButton'", ImageView.class);
    }

    public void unbind() {
    }
}
