/*
 * Shows three fixed upload source rows, the photo library, the video library and the file system,
 * each with the same upload icon and a centred title. No item data is stored; the title is chosen
 * from the position alone, so positions 0, 1 and 2 stand for those sources in that order.
 */
package com.ixroren.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixroren.android.PropertyMap;
import com.ixroren.android.R;
import com.ixroren.android.util.FileCloudUtils;

/**
 * This adapter lists the fixed upload sources: photos, videos and the file system.
 */
public class UploadSourceAdapter extends ArrayAdapter<PropertyMap> {
    public UploadSourceAdapter(Context context) {
        super(context, R.layout.xfer_cell);
    }

    @Override
    public int getCount() {
        // Matches the three positions getView labels.
        return 3;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated from the two-line image layout, whose ids getView looks up below.
            convertView = inflater.inflate(R.layout.image_with_two_row, parent, false);
        }
        ImageView imageView = convertView.findViewById(R.id.icon);
        TextView titleView = convertView.findViewById(R.id.toptext);
        ImageView actions = convertView.findViewById(R.id.file_actions);
        // Hidden on every bind so recycled rows never show the actions icon.
        actions.setVisibility(View.GONE);
        FileCloudUtils.centerTextView(titleView);
        if (position == 0) {
            titleView.setText(R.string.photo_library);
        }
        if (position == 1) {
            titleView.setText(R.string.video_library);
        }
        if (position == 2) {
            titleView.setText(R.string.filesystem);
        }
        // Every row gets the same icon; only the title tells the sources apart.
        imageView.setImageResource(R.drawable.ic_upload);
        return convertView;
    }
}
