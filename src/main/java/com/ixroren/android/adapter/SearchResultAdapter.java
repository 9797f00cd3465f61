/*
 * Shows search result entries in a RecyclerView, or one placeholder row when no result list was
 * given. A constructor-set empty flag picks the view type, the row count, the holder and whether
 * binding runs. Each result row gets its entry, a flag marking the first row and the shared click
 * listener.
 */
package com.ixroren.android.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixroren.android.R;
import com.ixroren.android.retrofit.model.Entry;
import com.ixroren.android.viewholder.PlainViewHolder;
import com.ixroren.android.viewholder.SearchResultViewHolder;

import java.util.ArrayList;
import java.util.List;

public class SearchResultAdapter extends RecyclerView.Adapter {

    public interface OnSearchResultClickListener {
        void onResultClick(Entry entry);
    }

    private List<Entry> entries;
    private OnSearchResultClickListener listener;
    /**
     * True only when the constructor got null; a non-null but empty list leaves it false, so the
     * list shows zero rows instead of the placeholder.
     */
    private boolean empty;

    public SearchResultAdapter(List<Entry> entries, OnSearchResultClickListener listener) {
        this.entries = entries;
        this.listener = listener;
        if (entries == null) {
            // Replaced by an empty list so entries is never null.
            this.entries = new ArrayList<>();
            empty = true;
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (empty) {
            return 0;
        }
        return 1;
    }

    @Override
    public int getItemCount() {
        if (empty) {
            return 1;
        }
        return entries.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (!empty) {
            SearchResultViewHolder resultHolder = (SearchResultViewHolder) holder;
            // The flag marks only the top row, e.g. the first of ten results.
            resultHolder.bind(entries.get(position), position == 0, listener);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 0 is the placeholder; any other type builds a result row.
        if (viewType != 0) {
            return new SearchResultViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.search_result_view_holder, parent, false));
        }
        return new PlainViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_search_result_view_holder, parent, false));

    }
}
