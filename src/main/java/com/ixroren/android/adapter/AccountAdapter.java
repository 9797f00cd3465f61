/*
 * Fills a list of sync-target rows, each with an accounts icon, the target's account on top and
 * its server below. The rows come from the dialog's public syncTargets list rather than the
 * ArrayAdapter's own item storage, so getCount and getView both read that shared list on each call
 * and show whatever it holds at the last refresh.
 */
package com.ixroren.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixroren.android.AppState;
import com.ixroren.android.PropertyMap;
import com.ixroren.android.R;
import com.ixroren.android.fragment.MediaSyncTargetDialog;
import com.ixroren.android.util.FileCloudUtils;

/**
 * This adapter shows each sync target's account and server in a row.
 *
 */
public class AccountAdapter extends ArrayAdapter<PropertyMap> {
    /**
     * Source of the rows: getCount and getView both read its syncTargets list.
     */
    private MediaSyncTargetDialog fragment = null;
    public AccountAdapter(MediaSyncTargetDialog fragment) {
        // The context is the main activity held in AppState, and the layout id is the same one
        // getView inflates.
        super(AppState.getInstance().mainActivity, R.layout.image_with_two_row);
        this.fragment = fragment;
    }

    @Override
    public int getCount(){
        // Read live, so rows added to or removed from the dialog's list show up once the adapter
        // is notified.
        return fragment.syncTargets.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.image_with_two_row, null);
        }
        PropertyMap item = fragment.syncTargets.get(position);
        if (item != null) {
            TextView topText = convertView.findViewById(R.id.toptext);
            TextView bottomText = convertView.findViewById(R.id.bottomtext);
            ImageView imageView = convertView.findViewById(R.id.icon);
            ImageView selector = convertView.findViewById(R.id.file_actions);
            // Hidden on every bind so a recycled row never shows the actions icon.
            selector.setVisibility(View.GONE);
            imageView.setImageResource(R.drawable.ic_accounts);
            topText.setText(item.get("account"));
            bottomText.setText(item.get("server"));
            FileCloudUtils.layoutTextViews(topText, bottomText);
        }
        return convertView;
    }
}
