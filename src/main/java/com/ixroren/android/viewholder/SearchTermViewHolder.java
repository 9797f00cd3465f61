/*
 * Shows one search term as text in a row, and a tap anywhere on the row container passes that same
 * term to the adapter's OnSearchTermClickListener. The icon view is bound, but bind leaves it as
 * the layout set it.
 */
package com.ixroren.android.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixroren.android.R;
import com.ixroren.android.adapter.SearchTermAdapter;

public class SearchTermViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.search_term_view_holder_container)
    ConstraintLayout container;

    @BindView(R.id.search_term_view_holder_image)
    ImageView icon;

    @BindView(R.id.search_term_view_holder_text)
    TextView name;

    public SearchTermViewHolder(@NonNull View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    public void bind(String term, SearchTermAdapter.OnSearchTermClickListener listener) {
        // The listener is replaced on each bind, so a recycled row reports its current term.
        container.setOnClickListener(v -> listener.onTermClick(term));
        name.setText(term);
    }
}
