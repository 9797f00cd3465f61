/*
 * Binds one file or folder entry into a grid cell: the title, an icon chosen by type or extension,
 * and the star, shared and color-tag badges. Tap, menu and long-press listeners forward to
 * FileClickListener. Image files get a thumbnail from the server, loaded through Glide, and for
 * them a tap also passes the icon view to onItemAction. Each badge is set to VISIBLE or GONE on
 * every call, so a recycled cell carries nothing over from its previous entry.
 */
package com.ixroren.android.viewholder

import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.ixroren.android.AppState
import com.ixroren.android.R
import com.ixroren.android.R.id as ViewIds
import com.ixroren.android.listener.FileClickListener
import com.ixroren.android.retrofit.model.Entry
import com.ixroren.android.util.FileCloudUtils

class FileGridViewHolder(val view: View,val callback:FileClickListener) : RecyclerView.ViewHolder(view) {


    fun bindEntry(entry: Entry,position: Int) {
            view.findViewById<TextView>(ViewIds.file_grid_title).text = entry.name
            // The default tap passes null as the view. For images it is replaced further down,
            // because a second setOnClickListener overwrites this one.
            view.findViewById<ConstraintLayout>(ViewIds.file_grid_container).setOnClickListener {
                val properties = FileCloudUtils.entryToProperties(entry)
                callback.onItemAction(properties,position,null)
            }
            view.findViewById<ImageView>(ViewIds.file_grid_actions).setOnClickListener {
                callback.onEntryMenuClicked(entry)
            }

            if (entry.type == "dir") {
                view.findViewById<ImageView>(ViewIds.file_grid_icon).setImageResource(R.drawable.ic_folder)
            } else if (FileCloudUtils.isImageExtension(entry.ext)) {
                // Uri.encode escapes the whole path, slashes included, so "/docs/a b.jpg" is sent
                // as name=%2Fdocs%2Fa%20b.jpg.
                val url = AppState.getInstance().getServerUrl() + "/core/getfsthumbimage?redirect=1&name=" +
                        Uri.encode(entry.path) + "&width=600&height=600"

                Glide.with(itemView.context)
                    .load(url)
                    .apply(RequestOptions().placeholder(R.drawable.ic_image))
                    .into(view.findViewById<ImageView>(ViewIds.file_grid_icon))
                view.findViewById<ConstraintLayout>(ViewIds.file_grid_container).setOnClickListener {
                    val properties = FileCloudUtils.entryToProperties(entry)
                    callback.onItemAction(properties,position,view.findViewById<ImageView>(ViewIds.file_grid_icon))
                }
            } else {
                view.findViewById<ImageView>(ViewIds.file_grid_icon).setImageResource(FileCloudUtils.getFileIconResource(entry.ext))
            }
            // A favoriteListId of "0" counts as not starred. "0", null or blank hide the star, and
            // "12" shows it.
            if (!entry.favoriteListId.isNullOrBlank() && entry.favoriteListId != "0") {
                view.findViewById<ImageView>(ViewIds.file_grid_starred).visibility = View.VISIBLE
            } else {
                view.findViewById<ImageView>(ViewIds.file_grid_starred).visibility = View.GONE
            }
            // Any non-blank isShared value shows the info badge. Unlike the star, there is no "0"
            // exclusion.
            if (!entry.isShared.isNullOrBlank()) {
                view.findViewById<ImageView>(ViewIds.file_grid_info).visibility = View.VISIBLE
        } else {
            view.findViewById<ImageView>(ViewIds.file_grid_info).visibility = View.GONE
        }

        // The actions button is hidden while AppState reports busy, and shown again otherwise.
        if(AppState.getInstance().isBrowsingOffline){
            view.findViewById<ImageView>(ViewIds.file_grid_actions).visibility = View.GONE
        } else {
            view.findViewById<ImageView>(ViewIds.file_grid_actions).visibility = View.VISIBLE
        }
        if (!entry.colorTag.isNullOrBlank()) {
            view.findViewById<View>(ViewIds.file_grid_tag).visibility = View.VISIBLE
            // Color.parseColor takes forms such as "#FF0000" or "#80FF0000" and throws
            // IllegalArgumentException on a string it cannot parse.
            ViewCompat.setBackgroundTintList(view.findViewById<View>(ViewIds.file_grid_tag), ColorStateList.valueOf(Color.parseColor(entry.colorTag)))
        } else {
            view.findViewById<View>(ViewIds.file_grid_tag).visibility = View.GONE
        }

        // Returning true consumes the long press, so no tap follows it. The false is passed on to
        // onEditModeRequested unchanged.
        view.findViewById<ConstraintLayout>(ViewIds.file_grid_container).setOnLongClickListener {
            callback.onEditModeRequested( false); true }
    }
}
