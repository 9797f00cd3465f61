/*
 * Lists entries as cells of the dashboard's all-files strip, with a single view type and one
 * DashboardFolderViewHolder per entry. The adapter only maps a position to entries[position], and
 * taps go through the FileClickListener handed to each holder. Changes to entries show only after
 * the caller notifies the adapter.
 */
package com.ixroren.android.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ixroren.android.R
import com.ixroren.android.listener.FileClickListener
import com.ixroren.android.retrofit.model.Entry
import com.ixroren.android.viewholder.DashboardFolderViewHolder

class DashboardFilesAdapter(val entries : ArrayList<Entry>, private val  callback : FileClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount(): Int {
        return entries.size;
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as DashboardFolderViewHolder).bind(entries[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = LayoutInflater.from(parent.context).inflate(R.layout.dashboard_section_all_files_element,parent,false)
        return DashboardFolderViewHolder(layout, callback)
    }
}
