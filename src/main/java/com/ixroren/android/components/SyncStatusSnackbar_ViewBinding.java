package com.ixroren.android.components;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.b.a;

import com.ixroren.android.R;

/**
 *
 * ButterKnife binding class for {@link SyncStatusSnackbar}
 *
 */
public class SyncStatusSnackbar_ViewBinding implements Unbinder
{

    @UiThread
    public SyncStatusSnackbar_ViewBinding(SyncStatusSnackbar target, View view)
    {
        target.progressBar = a.c(view, R.id.offline_sync_snack_progressbar, "field 'progressBar'", ProgressBar.class);
        target.syncIcon = a.c(view, R.id.offline_sync_snack_icon, "field 'syncIcon'", ImageView.class);
        target.statusTitle = a.c(view, R.id.offline_sync_snack_status_title, "field 'statusTitle'", TextView.class);
        target.statusView = a.c(view, R.id.offline_sync_snack_status, "field 'statusView'", ConstraintLayout.class);
        target.hideButton = a.c(view, R.id.offline_sync_snack_status_hide, "field 'hideButton'", Button.class);
        target.currentOpTitle = a.c(view, R.id.offline_sync_snack_status_current_op_title, "field 'currentOpTitle'", TextView.class);
        target.currentOpText = a.c(view, R.id.offline_sync_snack_status_current_op, "field 'currentOpText'", TextView.class);
        target.progressTitle = a.c(view, R.id.offline_sync_snack_status_progress_title, "field 'progressTitle'", TextView.class);
        target.progressText = a.c(view, R.id.offline_sync_snack_status_progress, "field 'progressText'", TextView.class);
        target.progressSizeText = a.c(view, R.id.offline_sync_snack_status_progress_size, "field 'progressSizeText'", TextView.class);
        target.issuesTitle = a.c(view, R.id.offline_sync_snack_status_issues_title, "field 'issuesTitle'", TextView.class);
        target.issuesText = a.c(view, R.id.offline_sync_snack_status_issues, "field 'issuesText'", TextView.class);
    }

}
