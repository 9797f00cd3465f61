/*
 * Binds one file or folder entry into a list row whose look and listeners depend on
 * AppState.actionMode. In NORMAL mode a tap opens the entry and a long press asks for edit mode.
 * EDIT shows a checkbox that adds the entry to, or removes it from, the shared
 * AppState.fileEntries selection, and PASTE lets only folders be tapped. bindEntry first fills
 * text, icon and badges, then the mode branch overrides visibility, and the offline check runs
 * last so it wins over all of them. Selection changes go through toggleEntry into updateSelection,
 * which matches entries by path and reports each toggle through onSelectionChanged.
 */
package com.ixroren.android.viewholder

import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.ixroren.android.ActionMode
import com.ixroren.android.AppState
import com.ixroren.android.R
import com.ixroren.android.R.id as ViewIds
import com.ixroren.android.listener.FileClickListener
import com.ixroren.android.retrofit.model.Entry
import com.ixroren.android.util.FileCloudUtils

class FileListViewHolder(val view: View,val callback:FileClickListener) : RecyclerView.ViewHolder(view) {
    companion object {
        /**
         * Static entry point used by the row and checkbox listeners. It only forwards to the
         * private updateSelection of the given holder.
         */
        fun toggleEntry(holder: FileListViewHolder, entry: Entry) {
            holder.updateSelection(entry)
        }
    }

    /**
     * Brings AppState.fileEntries in line with the checkbox. Checked and not listed adds the
     * entry's properties, and unchecked and listed removes it. Any other pair leaves the list as
     * is, so a path is never added twice.
     */
    private fun updateSelection(entry: Entry) {
        val fileEntries = AppState.getInstance().fileEntries

        // Rows are matched on the "path" key of each stored map, and -1 means the path is not
        // selected.
        val index = fileEntries.indexOfFirst { it["path"] == entry.path }
        if (view.findViewById<CheckBox>(ViewIds.file_cell_checkbox).isChecked && index == -1) {
            AppState.getInstance().fileEntries.add(FileCloudUtils.entryToProperties(entry))
        } else if (!view.findViewById<CheckBox>(ViewIds.file_cell_checkbox).isChecked && index >= 0 && index < AppState
                .getInstance().fileEntries.size) {
            AppState.getInstance().fileEntries.removeAt(index)
        }
        // onSelectionChanged is called after every toggle, even when the selection did not change.
        callback.onSelectionChanged()
    }

    fun bindEntry(entry: Entry, position: Int) {
            // Builds the details line: size "2 MB" and modified "Yesterday" give "2 MB -
            // Yesterday", and a blank modified gives just the size.
            val extra = if(entry.modified.isNullOrBlank()){""}else{" - ${entry.modified}"}
            view.findViewById<TextView>(ViewIds.file_cell_details).text = entry.size + extra
            view.findViewById<TextView>(ViewIds.file_cell_title).text = entry.name
            view.findViewById<ImageView>(ViewIds.file_cell_dots).setOnClickListener {
                callback.onEntryMenuClicked(entry)
            }
            // Detach the listener of the previous binding so resetting the box leaves the selection alone
            view.findViewById<CheckBox>(ViewIds.file_cell_checkbox).setOnCheckedChangeListener(null)
            view.findViewById<CheckBox>(ViewIds.file_cell_checkbox).isChecked = false
            if (entry.type == "dir") {
                view.findViewById<ImageView>(ViewIds.file_cell_icon).setImageResource(R.drawable.ic_folder)

                // Folders drop the size and show only the modified text, which may be null or
                // blank and then hides the line below.
                view.findViewById<TextView>(ViewIds.file_cell_details).text = entry.modified
            }
            else if (FileCloudUtils.isImageExtension(entry.ext)) {
                val url = AppState.getInstance().getServerUrl() + "/core/getfsthumbimage?redirect=1&name=" +
                        Uri.encode(entry.path) + "&width=600&height=600"
                Glide.with(itemView.context)
                    .load(url)
                    .apply(RequestOptions().placeholder(R.drawable.ic_image))
                    .into(view.findViewById<ImageView>(ViewIds.file_cell_icon))
            } else {
                    view.findViewById<ImageView>(ViewIds.file_cell_icon).setImageResource(FileCloudUtils.getFileIconResource(entry.ext))
            }
        // Checks the text actually set above, so a folder without modified text, or an empty
        // details line, hides the details view.
        if(view.findViewById<TextView>(ViewIds.file_cell_details).text.isNullOrBlank()) {
            view.findViewById<TextView>(ViewIds.file_cell_details).visibility = View.GONE
        } else {
            view.findViewById<TextView>(ViewIds.file_cell_details).visibility = View.VISIBLE
        }
            // Same rule as the grid cell: a "0" or blank favoriteListId means not starred.
            if (!entry.favoriteListId.isNullOrBlank() && entry.favoriteListId != "0") {
                view.findViewById<ImageView>(ViewIds.file_cell_starred).visibility = View.VISIBLE
            } else {
                view.findViewById<ImageView>(ViewIds.file_cell_starred).visibility = View.GONE
            }

            if (!entry.isShared.isNullOrBlank()) {
                view.findViewById<ImageView>(ViewIds.file_cell_info).visibility = View.VISIBLE
                view.findViewById<ImageView>(ViewIds.file_cell_info).setOnClickListener {
                    callback.onEntryInfoClicked(entry)
                }
            } else {
                view.findViewById<ImageView>(ViewIds.file_cell_info).visibility = View.GONE
            }
            if (AppState.getInstance().actionMode == ActionMode.NORMAL) {

                view.setOnLongClickListener {
                    callback.onEditModeRequested(false);true
                }
                view.findViewById<CheckBox>(ViewIds.file_cell_checkbox).visibility = View.GONE
                view.findViewById<ImageView>(ViewIds.file_cell_icon).visibility = View.VISIBLE
                view.findViewById<ImageView>(ViewIds.file_cell_dots).visibility = View.VISIBLE
                // Reset to full opacity because a recycled row may have been dimmed by a PASTE
                // binding.
                view.alpha = 1f
                if (!entry.colorTag.isNullOrBlank()) {
                    view.findViewById<View>(ViewIds.file_cell_tag).visibility = View.VISIBLE
                    ViewCompat.setBackgroundTintList(view.findViewById<View>(ViewIds.file_cell_tag), ColorStateList.valueOf(Color.parseColor(entry.colorTag)))
                } else {
                    view.findViewById<View>(ViewIds.file_cell_tag).visibility = View.GONE
                }
                view.setOnClickListener {
                    val properties = FileCloudUtils.entryToProperties(entry)
                    callback.onItemAction(properties,position,view.findViewById<ImageView>(ViewIds.file_cell_icon))
                }
            } else if (AppState.getInstance().actionMode == ActionMode.EDIT) {
                // The badges set above are hidden again here, so in EDIT mode only the icon,
                // title, details and checkbox remain.
                view.findViewById<CheckBox>(ViewIds.file_cell_checkbox).visibility = View.VISIBLE
                view.findViewById<ImageView>(ViewIds.file_cell_dots).visibility = View.GONE
                view.findViewById<ImageView>(ViewIds.file_cell_starred).visibility = View.GONE
                view.findViewById<ImageView>(ViewIds.file_cell_info).visibility = View.GONE
                view.findViewById<View>(ViewIds.file_cell_tag).visibility = View.GONE
                view.alpha = 1f
                // Restored from the shared selection while no listener is attached, so scrolling
                // back to a selected row shows it checked without toggling it again.
                view.findViewById<CheckBox>(ViewIds.file_cell_checkbox).isChecked =
                    AppState.getInstance().fileEntries.indexOfFirst { it["path"] == entry.path } != -1
                // Flipping isChecked here also fires the checkbox listener attached below, so
                // toggleEntry runs twice per row tap. The second call finds the list already
                // matching and only calls onSelectionChanged again.
                view.setOnClickListener {
                    view.findViewById<CheckBox>(ViewIds.file_cell_checkbox).isChecked =
                        !view.findViewById<CheckBox>(ViewIds.file_cell_checkbox).isChecked
                    FileListViewHolder.toggleEntry(
                        this,
                        entry
                    )
                }
                view.findViewById<CheckBox>(ViewIds.file_cell_checkbox).setOnCheckedChangeListener { _, _ ->
                    FileListViewHolder.toggleEntry(
                        this,
                        entry
                    )
                }

            } else if (AppState.getInstance().actionMode == ActionMode.PASTE) {
                view.findViewById<CheckBox>(ViewIds.file_cell_checkbox).visibility = View.GONE
                view.findViewById<ImageView>(ViewIds.file_cell_dots).visibility = View.GONE
                view.findViewById<ImageView>(ViewIds.file_cell_starred).visibility = View.GONE
                view.findViewById<ImageView>(ViewIds.file_cell_info).visibility = View.GONE
                view.findViewById<View>(ViewIds.file_cell_tag).visibility = View.GONE
                // While pasting, folders keep full opacity and a tap that opens them through
                // onItemAction, and files are dimmed to half opacity.
                if (entry.type == "dir") {
                    view.alpha = 1f
                    view.setOnClickListener {
                        val properties = FileCloudUtils.entryToProperties(entry)
                        callback.onItemAction(properties,position,view.findViewById<ImageView>(ViewIds.file_cell_icon))
                    }
                } else {
                    view.alpha = .5f
                    // A dimmed file takes no tap, whatever listener an earlier binding left
                    view.setOnClickListener(null)
                }
            }
            // Runs after the mode branches, so offline browsing hides the menu dots even where
            // NORMAL made them visible.
            if(AppState.getInstance().isBrowsingOffline){
                view.findViewById<ImageView>(ViewIds.file_cell_dots).visibility = View.GONE
            }
    }
}
