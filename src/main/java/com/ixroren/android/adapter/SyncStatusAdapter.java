/*
 * Renders a fixed five-row media sync status panel, each row a label on the left and a value on
 * the right. The adapter stores no row data; each getView call reads current values from the
 * app-wide AppState, so refreshing the list shows the latest sync state. Row 0 is the overall
 * status or an error, row 1 the queued count, row 2 the file being sent, row 3 the last upload
 * time and row 4 the progress percentage. The view's tag marks whether a row is the error row.
 */
package com.ixroren.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixroren.android.AppState;
import com.ixroren.android.R;
import com.ixroren.android.util.FileCloudUtils;
import com.ixroren.android.util.FileUtils;

public class SyncStatusAdapter extends ArrayAdapter<String> {

    private Context context;
    public SyncStatusAdapter(Context context) {
        super(context, R.layout.image_with_two_row_thin);
        this.context = context;
    }

    @Override
    public int getCount(){
        // Matches the five positions, 0 to 4, that getView fills in.
        return 5;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.image_with_two_row_thin, parent, false);
        }
        // The tag is reset on every bind so a recycled view that once showed the error row does
        // not keep the EXCEPTION mark.
        convertView.setTag("IGNORE");
        TextView rightView = convertView.findViewById(R.id.righttext);
        TextView titleView = convertView.findViewById(R.id.toptext);
        ImageView actionView = convertView.findViewById(R.id.file_actions);
        LinearLayout rightTextContainer = convertView.findViewById(R.id.righttextcontainer);
        // Visibilities are reset on each bind because recycled views keep what the previous row
        // set; the action icon ends hidden unless row 0 shows an error.
        actionView.setVisibility(View.VISIBLE);
        rightTextContainer.setVisibility(View.VISIBLE);
        rightView.setVisibility(View.VISIBLE);
        FileCloudUtils.centerTextView(titleView);
        actionView.setVisibility(View.GONE);
        if (position == 0) {
            // Row 0 switches to the exception form when mediaSyncStatusLong is non-empty. In that case
            // it shows mediaSyncStatusShort on the right.
            if (!FileUtils.isNullOrEmpty(AppState.getInstance().mediaSyncStatusLong)) {
                actionView.setVisibility(View.VISIBLE);
                convertView.setTag("EXCEPTION");
                titleView.setText(context.getString(R.string.mediasync_exception));
                rightView.setText(AppState.getInstance().mediaSyncStatusShort);
            } else {
                titleView.setText(context.getString(R.string.mediasync_status));
                actionView.setVisibility(View.GONE);
                // With no error text, the right side shows running or idle according to isSyncing.
                if (AppState.getInstance().isSyncing) {
                    rightView.setText(context.getString(R.string.mediasync_running));
                } else {
                    rightView.setText(context.getString(R.string.mediasync_idle));
                }
            }
        } else if (position == 1) {
            titleView.setText(context.getString(R.string.mediasync_checking));
            // Appending an empty string turns the count into text, e.g. 12 becomes "12"; passing
            // the bare int to setText would be read as a resource id.
            rightView.setText(AppState.getInstance().mediaSyncQueuedCount + "");
            actionView.setVisibility(View.GONE);
        } else if (position == 2) {
            titleView.setText("Sending:");
            // Falls back to "--" when no file is being sent.
            if (!FileUtils.isNullOrEmpty(AppState.getInstance().mediaSyncCurrentFile)) {
                rightView.setText(AppState.getInstance().mediaSyncCurrentFile);
            } else {
                rightView.setText("--");
            }
            actionView.setVisibility(View.GONE);
        } else if (position == 3) {
            titleView.setText(context.getString(R.string.mediasync_last_attempt));
            rightView.setText(FileCloudUtils.getMediaSyncLastUpload(context));
            actionView.setVisibility(View.GONE);
        } else if (position == 4) {
            titleView.setText(context.getString(R.string.mediasync_progress));
            // Shown as, e.g., "42 %".
            rightView.setText(AppState.getInstance().mediaSyncProgress + " %");
            actionView.setVisibility(View.GONE);
        }

        return convertView;
    }
}
