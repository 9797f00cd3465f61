/*
 * Filters files by query in the same way as the list search adapter, but shows the matches as grid
 * cells. On each rebuild it also tells gridCallback through onListViewToggled which layout suits
 * the result: true when nothing matches, false when something does. gridCallback is used only
 * inside filter, while callback goes to the error and grid holders. Unlike the list version, the
 * rows here stay recyclable.
 */
package com.ixroren.android.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ixroren.android.R
import com.ixroren.android.listener.FileClickListener
import com.ixroren.android.listener.ToggleListener
import com.ixroren.android.retrofit.model.Entry
import com.ixroren.android.util.EntrySortComparator
import com.ixroren.android.viewholder.ActionButtonViewHolder
import com.ixroren.android.viewholder.FileGridViewHolder
import com.ixroren.android.viewholder.PlainViewHolder
import com.ixroren.android.viewholder.ShimmerViewHolder
import java.util.Locale

// View types: 2 loader; 5 empty folder; 6 file; 7 error
class GridFileSearchAdapter(val viewTypes: ArrayList<Int> , val files: ArrayList<Entry>, private  val gridCallback: ToggleListener, private  val callback: FileClickListener) :RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * After filter runs, viewTypes holds one 6 per item in filtered, so row position i shows
     * filtered[i].
     */
    val filtered = ArrayList<Entry>();
    /**
     * Compared as a lowercase substring of each name, using the default locale.
     */
    var query: String = ""

    override fun getItemCount(): Int {
        return this.viewTypes.size;
    }
    override fun getItemViewType(position: Int): Int {
        return viewTypes[position];
    }

    fun filter(){
        // While only the loader row is present, filter leaves viewTypes, filtered and gridCallback
        // untouched.
        if(viewTypes.size == 1 && viewTypes[0] == 2){
            return;
        }
        // Each call starts again from the full files list, so widening the query brings back
        // entries removed earlier.
        filtered.clear()
        filtered.addAll(files);
        // Entries without a name are kept
        filtered.removeAll{ it.name?.lowercase(Locale.getDefault())?.contains(query.lowercase(Locale.getDefault())) == false }
        // Sorting uses EntrySortComparator's order through the private wrapper below.
        filtered.sortWith(GridFileSortComparator)
        // A load error keeps its single error row. Otherwise a single 5 is added when nothing
        // matches, or one 6 per match.
        val failed = viewTypes == listOf(7)
        // The error state must be captured before this clear wipes it.
        viewTypes.clear()
        if(failed)
            viewTypes.add(7)
        else if(filtered.isEmpty()){
            // An empty result reports true before the single empty row is added. For example,
            // query "zzz" against [a.txt] gives viewTypes [5] and onListViewToggled(true).
            gridCallback.onListViewToggled(true)
            viewTypes.add(5)
        }
        else{
            // A match reports false. The error branch reports nothing, so the host keeps its last
            // mode.
            gridCallback.onListViewToggled(false)
            repeat(filtered.size){
                viewTypes.add(6)
            }
        }
        // Every row is redrawn, because the count and the types may all have changed.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Any type other than 2, 7 and 5, including 6, binds filtered[position] into a grid cell.
        when(viewTypes[position]) {
            2 -> (holder as ShimmerViewHolder).setShimmerActive(false)
            7 -> (holder as ActionButtonViewHolder).bindButton()
            // The empty-folder row has fixed content and needs no binding.
            5 ->{ /*Do Nothing*/}
            else -> (holder as FileGridViewHolder).bindEntry(filtered[position],position)
        }
    }
    /**
     * Type 2 inflates the grid loader layout, and unlisted types become grid cells.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType){
            2 ->{
                val view =LayoutInflater.from(parent.context).inflate(R.layout.grid_loader_layout,parent,false)
                ShimmerViewHolder(view)
            }
            7 ->{
                val view = LayoutInflater.from(parent.context).inflate(R.layout.file_error_view_holder,parent,false)
                ActionButtonViewHolder(view, callback)
            }
            5 ->{
                val view = LayoutInflater.from(parent.context).inflate(R.layout.empty_folder_view_holder,parent,false)
                PlainViewHolder(view)
            }
            else ->{
                val view = LayoutInflater.from(parent.context).inflate(R.layout.file_grid_view_holder,parent,false)
                FileGridViewHolder(view,callback)
            }
        }
    }
    /**
     * Passes every comparison unchanged to EntrySortComparator.
     */
    private object GridFileSortComparator: Comparator <Entry> {
        override fun compare(l: Entry, r: Entry): Int {
            return EntrySortComparator.compare(l,r);
        }
    }
}
