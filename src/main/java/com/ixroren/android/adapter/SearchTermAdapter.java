/*
 * Lists search terms in a RecyclerView and narrows them as the user types, through the Filterable
 * contract. The full list is kept in allTerms and the shown list in filteredTerms, and both start
 * as the same list. The Filter runs a case-insensitive substring match in performFiltering, then
 * publishResults swaps filteredTerms and refreshes the whole list, so getItemCount and
 * onBindViewHolder read the latest published result.
 */
package com.ixroren.android.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixroren.android.R;
import com.ixroren.android.retrofit.response.SearchTermResponse;
import com.ixroren.android.viewholder.SearchTermViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for populating the search terms list.
 */
public class SearchTermAdapter extends RecyclerView.Adapter implements Filterable {

    public interface OnSearchTermClickListener {
        void onTermClick(String term);
    }

    /**
     * Never changed after construction; every filter pass starts from it, so a narrower query does
     * not filter an already filtered list.
     */
    private List<SearchTermResponse.SearchTerm> allTerms;
    private List<SearchTermResponse.SearchTerm> filteredTerms;
    private OnSearchTermClickListener listener;

    public SearchTermAdapter(List<SearchTermResponse.SearchTerm> list, OnSearchTermClickListener listener) {
        if (list == null) {
            // A null list becomes an empty one, so counting and filtering never meet null.
            list = new ArrayList<>();
        }
        allTerms = list;
        filteredTerms = list;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return filteredTerms.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        SearchTermViewHolder termHolder = (SearchTermViewHolder) holder;
        // Only the term text reaches the holder, together with the shared click listener.
        termHolder.bind(filteredTerms.get(position).getTerm(), listener);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SearchTermViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.search_term_view_holder, parent, false));
    }

    @Override
    public Filter getFilter() {
        // A new Filter is made on each call, but every one reads allTerms and writes filteredTerms
        // on this adapter.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                FilterResults results = new FilterResults();
                // An empty query restores the full list itself rather than a copy.
                if (charString.isEmpty()) {
                    results.values = allTerms;
                } else {
                    List<SearchTermResponse.SearchTerm> filteredList = new ArrayList<>();
                    for (SearchTermResponse.SearchTerm term : allTerms) {
                        // Both sides are lowercased, so the query "Doc" matches the term "my
                        // docs".
                        if (term.getTerm().toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(term);
                        }
                    }
                    results.values = filteredList;
                }
                // The filtered list is returned through FilterResults, so the field the list shows
                // changes only in publishResults, on the main thread, together with the refresh.
                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The cast holds because performFiltering only ever stores a list of terms in
                // values.
                filteredTerms = (List<SearchTermResponse.SearchTerm>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }
}
