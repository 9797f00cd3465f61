/*
 * Fills a group row in a RecyclerView with a fixed group icon, the group's name and a hidden email
 * line. A tap passes the whole Group object on, not just its name.
 */
package com.ixroren.android.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixroren.android.R
import com.ixroren.android.R.id as ViewIds
import com.ixroren.android.listener.ShareListener
import com.ixroren.android.retrofit.model.Group

/**
 * Candidate group row. Tapping it hands the group to onGroupAdded.
 */
class AddGroupViewHolder(private val view: View, val callback: ShareListener) :
    RecyclerView.ViewHolder(view) {

    fun bind(group: Group) {
        view.setOnClickListener {
            callback.onGroupAdded(group)
        }
        view.findViewById<ImageView>(ViewIds.share_add_assignee_icon).setImageResource(R.drawable.ic_group)
        view.findViewById<TextView>(ViewIds.share_add_assignee_name).text = group.groupName
        // Groups show no email line. The view is set to GONE rather than left empty, so it takes
        // no space in the row.
        view.findViewById<TextView>(ViewIds.share_add_assignee_email).visibility = View.GONE
    }

}
