/*
 * Shows a folder's files as a filterable list. files holds everything loaded and query holds the
 * search text. filter() rebuilds filtered and viewTypes from them and then refreshes every row.
 * Until filter runs, the rows follow whatever viewTypes the caller passed in. File rows always
 * read filtered, so changing query or files has no visible effect until filter is called again.
 */
package com.ixroren.android.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ixroren.android.R
import com.ixroren.android.listener.FileClickListener
import com.ixroren.android.retrofit.model.Entry
import com.ixroren.android.util.EntrySortComparator
import com.ixroren.android.viewholder.ActionButtonViewHolder
import com.ixroren.android.viewholder.FileListViewHolder
import com.ixroren.android.viewholder.PlainViewHolder
import com.ixroren.android.viewholder.ShimmerViewHolder
import java.util.Locale

// View types: 2 loader; 5 empty folder; 6 file; 7 error
class FileSearchAdapter(val viewTypes: ArrayList<Int> , val files: ArrayList<Entry>, private  val callback: FileClickListener) :RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * After filter runs, viewTypes holds one 6 per item in filtered, so row position i shows
     * filtered[i].
     */
    val filtered = ArrayList<Entry>();
    /**
     * Matched as a substring of each name, with both sides lowercased in the default locale.
     */
    var query: String = ""

    override fun getItemCount(): Int {
        return this.viewTypes.size
    }

    override fun getItemViewType(position: Int): Int {
        return viewTypes[position];
    }

    fun filter(){
        // While only the loader row is present, filter leaves viewTypes and filtered untouched.
        if(viewTypes.size == 1 && viewTypes[0] == 2){
            return;
        }
        // filtered is rebuilt from files on every call, so each query starts from the full set
        // rather than the previous result.
        filtered.clear()
        filtered.addAll(files);
        // Entries without a name are kept
        filtered.removeAll{ it.name?.lowercase(Locale.getDefault())?.contains(query.lowercase(Locale.getDefault())) == false }
        // For example, files [a.txt, B.pdf, c.doc] with query "b" leave filtered as [B.pdf], and
        // viewTypes becomes [6].
        filtered.sortWith(FileSortComparator)
        // A load error keeps its single error row. Otherwise a single 5 is added when nothing
        // matches, or one 6 per match.
        val failed = viewTypes == listOf(7)
        // failed must be read before this clear, because clearing loses the error marker.
        viewTypes.clear()
        if(failed)
            viewTypes.add(7)
        else if(filtered.isEmpty())
            viewTypes.add(5)
        else
            repeat(filtered.size){
                viewTypes.add(6)
            }
        // A full refresh is used because the row count and the types can change in any way.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Each bound holder is kept out of RecyclerView's recycle pool, so rows are not reused
        // while scrolling.
        holder.setIsRecyclable(false)
        // The loader row switches its shimmer off here. Any type not matched below, 6 included,
        // reads filtered[position].
        when(viewTypes[position]) {
            2 -> (holder as ShimmerViewHolder).setShimmerActive(false)
            7 -> (holder as ActionButtonViewHolder).bindButton()
            // The empty-folder layout has fixed content, so nothing is bound.
            5 ->{ /*Do Nothing*/}
            else -> (holder as FileListViewHolder).bindEntry(filtered[position],position)
        }
    }

    /**
     * Type 5 uses a PlainViewHolder with no bind step. Unlisted types fall through to the file
     * cell.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType){
            2 ->{
                val view =LayoutInflater.from(parent.context).inflate(R.layout.loader_layout,parent,false)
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
                val view = LayoutInflater.from(parent.context).inflate(R.layout.file_cell_view_holder,parent,false)
                FileListViewHolder(view,callback)
            }
        }
    }

    /**
     * Every comparison is passed unchanged to EntrySortComparator.
     */
    private object FileSortComparator : Comparator <Entry>{
        override fun compare(l: Entry, r: Entry): Int {
            return EntrySortComparator.compare(l,r);
        }
    }
}
