/*
 * Binds file entries to RecyclerView rows, each built from the same row layout and bound through
 * FileRowViewHolder with the server URL, the row's position and a shared action listener. The
 * entry list can be swapped through setEntries, and a null list shows no rows.
 */
package com.ixroren.android.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixroren.android.R;
import com.ixroren.android.listener.FileActionListener;
import com.ixroren.android.retrofit.model.Entry;
import com.ixroren.android.viewholder.FileRowViewHolder;

import java.util.List;

public class FileRowAdapter extends RecyclerView.Adapter {

    private List<Entry> entries;
    private FileActionListener listener;
    private String serverUrl;

    public FileRowAdapter(String serverUrl, List<Entry> entries, FileActionListener listener) {
        this.serverUrl = serverUrl;
        this.entries = entries;
        this.listener = listener;
    }

    /**
     * Only replaces the reference; the RecyclerView is not told, so callers must notify the
     * adapter afterward for the new rows to appear.
     */
    public void setEntries(List<Entry> entries) {
        this.entries = entries;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so onBindViewHolder is never asked to read from it.
        return entries == null ? 0 : entries.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        FileRowViewHolder rowHolder = (FileRowViewHolder) holder;
        // Every row gets the same server URL, the one passed to the constructor.
        rowHolder.bind(serverUrl, entries.get(position), position, listener);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FileRowViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.file_row_view_holder, parent, false));
    }
}
