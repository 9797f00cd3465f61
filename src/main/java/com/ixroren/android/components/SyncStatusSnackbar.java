/*
 * Shows offline sync progress in a bottom bar that stays until dismissed. create inflates the
 * layout, binds the view fields with ButterKnife and wires the tap handlers. While a sync runs,
 * callers push text through setCurrentOperation, updateProgress and addIssue. onSyncFinished then
 * reports completed or aborted, depending on whether any issue text was collected. The hide button
 * records in AppState that the user hid the status.
 */
package com.ixroren.android.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixroren.android.AppState;
import com.ixroren.android.R;
import com.ixroren.android.util.FileUtils;
import com.google.android.material.snackbar.BaseTransientBottomBar;

public class SyncStatusSnackbar extends BaseTransientBottomBar<SyncStatusSnackbar>
{

    @BindView(R.id.offline_sync_snack_status)
    ConstraintLayout statusView;
    @BindView(R.id.offline_sync_snack_status_current_op)
    TextView currentOpText;
    @BindView(R.id.offline_sync_snack_progressbar)
    ProgressBar progressBar;
    @BindView(R.id.offline_sync_snack_status_hide)
    Button hideButton;

    @BindView(R.id.offline_sync_snack_status_current_op_title)
    TextView currentOpTitle;
    @BindView(R.id.offline_sync_snack_status_progress_title)
    TextView progressTitle;
    @BindView(R.id.offline_sync_snack_status_progress)
    TextView progressText;
    @BindView(R.id.offline_sync_snack_status_progress_size)
    TextView progressSizeText;
    @BindView(R.id.offline_sync_snack_status_issues_title)
    TextView issuesTitle;
    @BindView(R.id.offline_sync_snack_status_issues)
    TextView issuesText;

    @BindView(R.id.offline_sync_snack_icon)
    ImageView syncIcon;
    @BindView(R.id.offline_sync_snack_status_title)
    TextView statusTitle;


    /**
     * Private so instances come only from create, which supplies the inflated content and a
     * callback built around it.
     */
    private SyncStatusSnackbar(ViewGroup parent, View content, com.google.android.material.snackbar.ContentViewCallback callback)
    {
        super(parent, content, callback);
    }

    /**
     * Runs on each tap of the content view. Any visibility other than GONE, including INVISIBLE,
     * switches to GONE.
     */
    private void toggleStatusView(View view)
    {
        if (statusView.getVisibility() == View.GONE)
        {
            statusView.setVisibility(View.VISIBLE);
        }
        else
        {
            statusView.setVisibility(View.GONE);
        }
    }

    private void onHideClicked(View view)
    {
        // OfflineSyncUtils.showSyncStatus reads this flag and creates no new bar while it is set.
        // resetSyncState clears it when the next sync starts.
        AppState.getInstance().isSyncStatusHidden = true;
        dismiss();
    }

    private void showIssues()
    {
        setIssuesVisible(true);
    }

    private void showProgress()
    {
        setProgressVisible(true);
    }

    public static SyncStatusSnackbar create(@NonNull ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View content = inflater.inflate(R.layout.offline_sync_snackbar, parent, false);
        SnackbarContentCallback callback = new SnackbarContentCallback(content);

        SyncStatusSnackbar snackbar = new SyncStatusSnackbar(parent, content, callback);
        ButterKnife.bind(snackbar, content);
        // Listeners are bound after ButterKnife.bind, because bindListeners reads hideButton,
        // which is null until then.
        snackbar.bindListeners(content);
        // The bar stays up until dismiss is called by the hide button, the timer in onSyncFinished
        // or another caller.
        snackbar.setDuration(LENGTH_INDEFINITE);
        snackbar.getView().setPadding(0,0,0,0);
        snackbar.view.setBackgroundResource(R.color.transparent);
        return snackbar;
    }

    private void bindListeners(View content)
    {
        content.setOnClickListener(this::toggleStatusView);
        hideButton.setOnClickListener(this::onHideClicked);
    }

    private void setIssuesVisible(boolean visible)
    {
        int visibility = visible ? View.VISIBLE : View.GONE;
        issuesTitle.setVisibility(visibility);
        issuesText.setVisibility(visibility);
    }

    private void setProgressVisible(boolean visible)
    {
        int visibility = visible ? View.VISIBLE : View.GONE;
        progressTitle.setVisibility(visibility);
        progressText.setVisibility(visibility);
    }

    /**
     * Success means issuesText is empty, so a single addIssue during the run makes the result
     * aborted. The method touches views, so it must run on the UI thread, as onSyncItemDone
     * arranges with runOnUiThread.
     */
    public void onSyncFinished()
    {
        boolean success = FileUtils.isNullOrEmpty(issuesText.getText().toString());


        progressBar.setVisibility(View.GONE);

        if (success)
        {
            statusTitle.setText(R.string.offline_files_status_completed);

            // Shrinks the icon over 300 ms, swaps the drawable, then grows it back. The listener
            // is cleared first because animate() returns the same animator, which would otherwise
            // swap again.
            syncIcon.animate().scaleX(0f).scaleY(0f).setDuration(300).setListener(new AnimatorListenerAdapter()
            {
               @Override
               public void onAnimationEnd(Animator animation)
               {
                   syncIcon.setImageDrawable(getContext().getDrawable(R.drawable.ic_complete));
                   syncIcon.animate().setListener(null).scaleX(1f).scaleY(1f).setDuration(300).start();
               }
           }).start();

            //automatically hide this snackbar after a short time
            new CountDownTimer(3000, 3000) {
                @Override
                public void onTick(long millisUntilFinished)
                {

                }

                @Override
                public void onFinish()
                {
                    // Goes through AppState.syncSnackbar rather than this instance. After 3000 ms
                    // it dismisses whichever bar is current then, and does nothing if none is
                    // shown.
                    if (AppState.getInstance().syncSnackbar != null && AppState.getInstance().syncSnackbar.isShown())
                    {
                        AppState.getInstance().syncSnackbar.dismiss();
                    }
                }
            }.start();
        }
        else
        {
            // Unlike the completed case, no timer is started, so an aborted bar stays until it is
            // hidden or dismissed.
            statusTitle.setText(R.string.offline_files_status_aborted);
            syncIcon.animate().scaleX(0f).scaleY(0f).setDuration(300).setListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    syncIcon.setImageDrawable(getContext().getDrawable(R.drawable.ic_error_red));
                    syncIcon.animate().setListener(null).scaleX(1f).scaleY(1f).setDuration(300).start();
                }
            }).start();

        }
    }

    /**
     * Issues live only as the text of issuesText, joined with System.lineSeparator: adding "a"
     * then "b" leaves "a", a line break, then "b". getContext must be an Activity, or the cast
     * throws.
     */
    public void addIssue(String issue)
    {
        if (issuesText != null)
        {
            if (FileUtils.isNullOrEmpty(issuesText.getText().toString()))
            {
                ((Activity) getContext()).runOnUiThread(() -> showIssues());
                issuesText.setText(issue);
            }
            else
            {
                String oldText = issuesText.getText().toString();
                String newText = oldText + System.lineSeparator() + issue;
                issuesText.setText(newText);
            }
        }
    }

    /**
     * The first call while progressText is empty reveals the progress section. A null text or
     * sizeText leaves that field unchanged, and a non-null sizeText also shows the size line.
     */
    public void updateProgress(String text, String sizeText)
    {
        if (progressText != null && FileUtils.isNullOrEmpty(progressText.getText().toString()))
        {
            ((Activity) getContext()).runOnUiThread(() -> showProgress());
        }

        if (text != null && progressText !=  null)
        {
            progressText.setText(text);
        }
        if (sizeText != null && progressSizeText != null)
        {
            if (progressSizeText.getVisibility() == View.GONE)
            {
                progressSizeText.setVisibility(View.VISIBLE);
            }
            progressSizeText.setText(sizeText);
        }
    }

    public void setCurrentOperation(String operation)
    {
        if (currentOpText != null)
        {
            currentOpText.setText(operation);
        }
    }
}
