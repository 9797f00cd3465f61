/*
 * Builds the dashboard as one RecyclerView whose rows are driven entirely by the viewTypes list.
 * Each entry picks a layout and holder, and its position decides which data list the row reads.
 * File rows are found by searching viewTypes for the 3 and 4 headers, so recents rows must sit
 * between header 3 and header 4, and starred rows must come after header 4. The same
 * FileClickListener goes to the header, all-files, error and file holders, while loaders and empty
 * rows get none.
 */
package com.ixroren.android.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ixroren.android.R
import com.ixroren.android.listener.FileClickListener
import com.ixroren.android.retrofit.model.Entry
import com.ixroren.android.viewholder.ActionButtonViewHolder
import com.ixroren.android.viewholder.DashboardEmptyViewHolder
import com.ixroren.android.viewholder.DashboardHeaderViewHolder
import com.ixroren.android.viewholder.DashboardSectionViewHolder
import com.ixroren.android.viewholder.FileListViewHolder
import com.ixroren.android.viewholder.ShimmerViewHolder

// View types: 0, 3, 4 section headers; 1 all files; 2, 8 loaders; 5 empty section; 7 error; anything else a file
class DashboardAdapter(val viewTypes: ArrayList<Int>,
                        val allFiles : ArrayList<Entry>,
                        val recents : ArrayList<Entry>,
                        val starred : ArrayList<Entry>,
                        private val callback : FileClickListener):RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The row count follows viewTypes, not the entry lists. Callers must keep the number of file
     * rows in each section equal to the size of recents and starred.
     */
    override fun getItemCount(): Int {
        return viewTypes.size
    }
    override fun getItemViewType(position: Int): Int {
        return viewTypes.get(position)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewType = getItemViewType(position)
        // Types 0, 3 and 4 are bound alike, and each passes its own type to bindSection.
        if(viewType == 0){
            (holder as DashboardHeaderViewHolder).bindSection(viewType)
        }else if(viewType == 3){
            (holder as DashboardHeaderViewHolder).bindSection(viewType)
        }else if(viewType == 4){
            (holder as DashboardHeaderViewHolder).bindSection(viewType)
        }else{
            // Both loader sizes only switch their shimmer on. Type 2 and type 8 differ only in the
            // layout inflated for them.
            if(viewType == 2 || viewType == 8){
                (holder as ShimmerViewHolder).setShimmerActive(true)
            }else{
                if(viewType == 1){
                    (holder as DashboardSectionViewHolder).bind(allFiles)
                }else if (viewType == 7){
                    (holder as ActionButtonViewHolder).bindButton()
                }else if(viewType == 5){
                    // An empty row at or after the starred header gets false, and one before it
                    // gets true. For example, viewTypes [0,1,3,5,4,5] gives true at position 3 and
                    // false at position 5. With no 4 in the list, indexOf returns -1, so every
                    // empty row gets false.
                    val hasStarredRecords = position >= viewTypes.indexOf(4)
                    (holder as DashboardEmptyViewHolder).bindEmptyState(!hasStarredRecords)
                }else{
                    // File rows are mapped back to their list by their offset from the section
                    // header. With viewTypes [0,1,3,6,6,4,6], position 4 gives 4-2-1=1, so
                    // recents[1]. Position 6 gives 6-5-1=0, so starred[0].
                    if(position < viewTypes.indexOf(4)){
                        // The offset skips the recents header itself. With the header at 2,
                        // position 3 maps to recents[0].
                        val updatedPosition = position - viewTypes.indexOf(3) - 1
                        (holder as FileListViewHolder).bindEntry(recents[updatedPosition],updatedPosition)
                    }else{
                        // The index passed on is shifted by recents.size, so the holder sees one
                        // running number across both sections. For example, starred[0] with two
                        // recents gets index 2.
                        val updatedPosition = position - viewTypes.indexOf(4) - 1
                        (holder as FileListViewHolder).bindEntry(starred[updatedPosition],updatedPosition + recents.size)
                    }
                }
            }
        }
    }

    /**
     * The layout is chosen by type. Types 0, 3 and 4 share one header layout, and any type not
     * listed here, such as 6, becomes a file cell.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if(viewType == 0){
            val view = LayoutInflater.from(parent.context).inflate(R.layout.dashboard_section_header,parent,false)
            return DashboardHeaderViewHolder(view, callback)
        }else if(viewType == 1){
            val view = LayoutInflater.from(parent.context).inflate(R.layout.dashboard_section_all_files,parent,false)
            return DashboardSectionViewHolder(view, callback)
        }else if(viewType == 3){
            val view = LayoutInflater.from(parent.context).inflate(R.layout.dashboard_section_header,parent,false)
            return DashboardHeaderViewHolder(view, callback)
        }else if(viewType == 4){
            val view = LayoutInflater.from(parent.context).inflate(R.layout.dashboard_section_header,parent,false)
            return DashboardHeaderViewHolder(view, callback)
        }else if(viewType == 2){
            val view = LayoutInflater.from(parent.context).inflate(R.layout.mini_loader_layout,parent,false)
            return ShimmerViewHolder(view)
        }else if(viewType == 8){
            val view = LayoutInflater.from(parent.context).inflate(R.layout.mini_grid_loader_layout,parent,false)
            return ShimmerViewHolder(view)
        }else if(viewType == 5){
            val view = LayoutInflater.from(parent.context).inflate(R.layout.empty_dashboard_section_view_holder,parent,false)
            return DashboardEmptyViewHolder(view)
        }else if(viewType == 7){
            val view = LayoutInflater.from(parent.context).inflate(R.layout.file_error_view_holder,parent,false)
            return ActionButtonViewHolder(view, callback)
        }else{
            val view = LayoutInflater.from(parent.context).inflate(R.layout.file_cell_view_holder,parent,false)
            return FileListViewHolder(view, callback)
        }
    }
}
