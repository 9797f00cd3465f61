/*
 * Fills the @BindView fields of SyncStatusSnackbar. The constructor looks up each id in the given
 * content view and assigns the result to the matching package-private field of the target.
 * ButterKnife.bind, called from SyncStatusSnackbar.create, locates this class by its name and
 * invokes this constructor.
 */
package com.ixroren.android.components;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixroren.android.R;

/**
 *
 * ButterKnife binding class for {@link SyncStatusSnackbar}
 *
 */
public class SyncStatusSnackbar_ViewBinding implements Unbinder
{

    /**
     * Each lookup is required: a missing id or a view of another class makes
     * findRequiredViewAsType throw, with the quoted field name in the message. This runs on the UI
     * thread before any snackbar method reads the fields.
     */
    @UiThread
    public SyncStatusSnackbar_ViewBinding(SyncStatusSnackbar target, View view)
    {
        target.progressBar = Utils.findRequiredViewAsType(view, R.id.offline_sync_snack_progressbar, "field 'progressBar'", ProgressBar.class);
        target.syncIcon = Utils.findRequiredViewAsType(view, R.id.offline_sync_snack_icon, "field 'syncIcon'", ImageView.class);
        target.statusTitle = Utils.findRequiredViewAsType(view, R.id.offline_sync_snack_status_title, "field 'statusTitle'", TextView.class);
        target.statusView = Utils.findRequiredViewAsType(view, R.id.offline_sync_snack_status, "field 'statusView'", ConstraintLayout.class);
        target.hideButton = Utils.findRequiredViewAsType(view, R.id.offline_sync_snack_status_hide, "field 'hideButton'", Button.class);
        target.currentOpTitle = Utils.findRequiredViewAsType(view, R.id.offline_sync_snack_status_current_op_title, "field 'currentOpTitle'", TextView.class);
        target.currentOpText = Utils.findRequiredViewAsType(view, R.id.offline_sync_snack_status_current_op, "field 'currentOpText'", TextView.class);
        target.progressTitle = Utils.findRequiredViewAsType(view, R.id.offline_sync_snack_status_progress_title, "field 'progressTitle'", TextView.class);
        target.progressText = Utils.findRequiredViewAsType(view, R.id.offline_sync_snack_status_progress, "field 'progressText'", TextView.class);
        target.progressSizeText = Utils.findRequiredViewAsType(view, R.id.offline_sync_snack_status_progress_size, "field 'progressSizeText'", TextView.class);
        target.issuesTitle = Utils.findRequiredViewAsType(view, R.id.offline_sync_snack_status_issues_title, "field 'issuesTitle'", TextView.class);
        target.issuesText = Utils.findRequiredViewAsType(view, R.id.offline_sync_snack_status_issues, "field 'issuesText'", TextView.class);
    }

    /**
     * Releases nothing, so the target keeps its view references after unbind.
     */
    @Override
    public void unbind() {
    }
}
