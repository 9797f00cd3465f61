/*
 * Shows one file or folder row. Images get a server thumbnail, folders get the folder icon and
 * other files get an extension-based icon, beside the name and a detail line. Tapping the row
 * calls the listener's onItemClicked with the icon view, and tapping the actions button calls
 * onActionsClicked. The constructor posts a task that widens the actions button's touch area once
 * the parent has been laid out.
 */
package com.ixroren.android.viewholder;

import android.graphics.Rect;
import android.net.Uri;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ixroren.android.R;
import com.ixroren.android.listener.FileActionListener;
import com.ixroren.android.retrofit.model.Entry;
import com.ixroren.android.util.FileCloudUtils;

public class FileRowViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.file_row_view_holder_icon)
    ImageView icon;

    @BindView(R.id.file_row_view_holder_toptext)
    TextView topTextView;

    @BindView(R.id.file_row_view_holder_bottomtext)
    TextView bottomTextView;

    @BindView(R.id.file_row_view_holder_file_actions)
    ImageView fileActions;

    public FileRowViewHolder(@NonNull View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
        // All four views are made visible once here, and bind never hides them.
        icon.setVisibility(View.VISIBLE);
        scheduleTouchArea();
        topTextView.setVisibility(View.VISIBLE);
        bottomTextView.setVisibility(View.VISIBLE);
        fileActions.setVisibility(View.VISIBLE);
    }

    /**
     * Posting waits until after layout, when getHitRect returns real bounds; measured earlier, the
     * rectangle would be empty.
     */
    private void scheduleTouchArea() {
        final View parent = (View) fileActions.getParent();
        parent.post(() -> expandTouchArea(parent));
    }

    /**
     * Passes the icon, not the tapped row view, as the view argument.
     */
    private void onItemClick(FileActionListener listener, Entry entry, int position, View v) {
        listener.onItemClicked(entry, position, icon);
    }

    // Enlarges the tappable area of the actions button
    private void expandTouchArea(View parent) {
        Rect bounds = new Rect();
        fileActions.getHitRect(bounds);
        // The offsets are raw pixels, so a 40x40 button gets a 160 by 80 hit area, with most of
        // the extra width on the right.
        bounds.top -= 20;
        bounds.left -= 20;
        bounds.right += 100;
        bounds.bottom += 20;
        parent.setTouchDelegate(new TouchDelegate(bounds,fileActions));
    }

    public void bind(String serverUrl, Entry entry, int position, FileActionListener listener) {
        // Image files are checked first, so an image never gets the folder or generic icon.
        if (FileCloudUtils.isImageExtension(entry.getExt())) {
            String url = serverUrl + "/core/getfsthumbimage?redirect=1&name=" + Uri.encode(entry.getPath()) + "&width=600&height=600";
            Glide.with(itemView)
                    .load(url)
                    .apply(new RequestOptions().placeholder(R.drawable.ic_picture))
                    .into(icon);
        } else if (entry.getType().equals("dir")) {
            icon.setImageResource(R.drawable.ic_folder);
        } else  {
            icon.setImageResource(FileCloudUtils.getFileIconResource(entry.getExt()));
        }

        topTextView.setText(entry.getName());
        // Folders show only the modified time, while files show the size, then " - ", then the
        // modified time.
        String bottomText = entry.getType().equals("dir") ? entry.getModified() : (entry.getSize() + " - " +  entry.getModified());
        bottomTextView.setText(bottomText);

        // Listeners are set again on every bind, so a recycled row reports its newest entry and
        // position.
        itemView.setOnClickListener(v -> onItemClick(listener, entry, position, v));
        fileActions.setOnClickListener(v -> listener.onActionsClicked(entry));
    }
}
