/*
 * Shows one dashboard section as a two-column grid nested inside the outer list. One
 * DashboardFilesAdapter is built in init over an empty list; each bind attaches it, swaps that
 * list's contents for the given entries and redraws the whole grid.
 */
package com.ixroren.android.viewholder

import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixroren.android.R.id as ViewIds
import com.ixroren.android.adapter.DashboardFilesAdapter
import com.ixroren.android.listener.FileClickListener
import com.ixroren.android.retrofit.model.Entry

class DashboardSectionViewHolder(private val rootView: View, private val listener: FileClickListener) : RecyclerView.ViewHolder(rootView) {
    private val adapter: DashboardFilesAdapter

    fun bind(entries:List<Entry>) {
        val dashboardFilesView = rootView.findViewById<RecyclerView>(ViewIds.dashboard_section_all_files_recyclerview)
        dashboardFilesView.isNestedScrollingEnabled = false
        dashboardFilesView.layoutManager = GridLayoutManager(itemView.context, 2)
        dashboardFilesView.adapter = adapter
        // The adapter keeps the same list object, so it is cleared and refilled rather than
        // replaced.
        adapter.entries.clear()
        adapter.entries.addAll(entries)
        adapter.notifyDataSetChanged()
    }

    init {
        val entries = ArrayList<Entry>()
        adapter = DashboardFilesAdapter(entries, listener)
    }
}
