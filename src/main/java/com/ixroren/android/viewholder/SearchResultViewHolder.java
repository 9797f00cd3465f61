/*
 * Fills one search result row with an icon, the name, details, an optional highlighted content
 * snippet and a breadcrumb of the entry's folder path. Folders get the folder icon and only their
 * modified time. Image and video files get a server thumbnail, and other files an extension icon,
 * plus size and modified time. A tap anywhere on the row goes to the adapter's listener.
 * populatePath rebuilds the breadcrumb on every bind, keeping the container's first child and
 * replacing the rest.
 */
package com.ixroren.android.viewholder;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ixroren.android.AppState;
import com.ixroren.android.R;
import com.ixroren.android.adapter.SearchResultAdapter;
import com.ixroren.android.retrofit.model.Entry;
import com.ixroren.android.util.FileCloudUtils;
import com.ixroren.android.util.FileUtils;

public class SearchResultViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.search_result_view_holder_container)
    ConstraintLayout container;

    @BindView(R.id.search_result_icon)
    ImageView icon;

    @BindView(R.id.search_result_filename)
    TextView fileName;

    @BindView(R.id.search_result_content)
    TextView fileContent;

    @BindView(R.id.search_result_details)
    TextView fileDetails;

    @BindView(R.id.search_result_separator)
    View separator;

    @BindView(R.id.search_result_path_container)
    LinearLayout pathContainer;

    /**
     * Taken from the item view in the constructor and used for resources, fonts and drawables.
     */
    private Context context;

    public SearchResultViewHolder(@NonNull View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
        context = itemView.getContext();
    }

    // Replaces all but the first child with one label per path segment
    private void populatePath(String path) {
        // Density is truncated to an int, so a density of 2.75 becomes 2 and the 8 * density
        // padding comes out as 16px.
        int density = (int) context.getResources().getDisplayMetrics().density;

        // Keeps child 0, which comes from the layout, and drops the labels added by the previous
        // bind.
        pathContainer.removeViews(1, pathContainer.getChildCount() - 1);
        String[] split = path.split("/");

        // A path that starts with "/" splits into an empty first element, which starting at 1
        // skips, so "/a/b" gives labels "a" and "b".
        for(int k = 1; k < split.length; k++)  {
            TextView button = new TextView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            button.setLayoutParams(params);
            button.setClickable(true);
            button.setMaxLines(1);
            button.setGravity(Gravity.CENTER);
            button.setText(split[k]);
            button.setPadding(8 * density, 0,0,0);

            // The final segment gets the plain colour and no chevron, while earlier segments are
            // blue with a chevron after them.
            if (k == split.length - 1) {
                button.setTextColor(context.getResources().getColor(R.color.default_icon_color));
            } else {
                button.setTextColor(context.getResources().getColor(R.color.fc_blue));
                button.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0, R.drawable.ic_chevron_right, 0 );
                button.setCompoundDrawablePadding(8 * density);
            }

            Typeface typeface = ResourcesCompat.getFont(context, R.font.inter_medium);
            button.setTypeface(typeface);

            pathContainer.addView(button);
        }
    }

    public void bind(Entry entry, boolean isFirst, SearchResultAdapter.OnSearchResultClickListener listener) {
        container.setOnClickListener(v -> listener.onResultClick(entry));

        // The first row hides its separator.
        if (isFirst) {
            separator.setVisibility(View.GONE);
        } else {
            separator.setVisibility(View.VISIBLE);
        }

        if (entry.getType().equals("dir")) {
            icon.setImageDrawable(context.getDrawable(R.drawable.ic_folder));

            fileName.setText(entry.getName());
            fileDetails.setText(entry.getModified());
        } else  {
            // Videos get a thumbnail here as well as images.
            if (FileCloudUtils.isVideoExtension(entry.getExt()) ||
                    FileCloudUtils.isImageExtension(entry.getExt())) {
                String url = AppState.getInstance().getServerUrl() + "/core/getfsthumbimage?redirect=1&name=" + Uri.encode(entry.getPath()) + "&width=600&height=600";

                Glide.with(context)
                        .load(url)
                        .apply(new RequestOptions().placeholder(R.drawable.ic_image))
                        .into(icon);
            } else  {
                icon.setImageDrawable(context.getDrawable(FileCloudUtils.getFileIconResource(entry.getExt())));
            }

            fileName.setText(entry.getName());
            String bottomText = entry.getSize() + " - " +  entry.getModified();
            fileDetails.setText(bottomText);
            // The snippet marks matches with hlt tags, which become b tags so Html.fromHtml shows
            // them bold; with no snippet the view is hidden, so a recycled row does not keep an
            // old snippet.
            if (!FileUtils.isNullOrEmpty(entry.getHighlight())) {
                fileContent.setVisibility(View.VISIBLE);
                String highlight = entry.getHighlight().replaceAll("<hlt>", "<b>").replaceAll("</hlt>", "</b>");
                fileContent.setText(Html.fromHtml(highlight));
            } else {
                fileContent.setVisibility(View.GONE);
            }
        }

        // Runs for folders and files alike.
        populatePath(entry.getDirPath());
    }
}
