/*
 * Binds a RecyclerView row for a group on a share. bind fills the shared assignee layout with the
 * group's name, a group icon and five permission alphas. It also wires the row and its remove icon
 * to the ShareListener it was given. Each bind replaces the click handlers, so a recycled row
 * reports the group it now shows. Nothing is cached: every view is looked up again on each bind.
 */
package com.ixroren.android.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.ixroren.android.R
import com.ixroren.android.R.id as ViewIds
import com.ixroren.android.listener.ShareListener
import com.ixroren.android.retrofit.model.Group

/**
 * Row for a group already on the share. The group name goes into the email field, with the group
 * icon and five permission icons.
 */
class ShareGroupViewHolder(private val view: View, val callback: ShareListener) :
    RecyclerView.ViewHolder(view) {

    fun bind(group: Group) {
        view.findViewById<TextView>(ViewIds.share_assignee_email).text = group.groupName
        // Set on every bind; the user row binding for the same ids never touches this icon.
        view.findViewById<ImageView>(ViewIds.share_assignee_icon).setImageResource(R.drawable.ic_group)

        // Permissions the group lacks are shown dimmed
        view.findViewById<ImageView>(ViewIds.share_assignee_view).alpha = if (group.view) 1f else 0.3f
        view.findViewById<ImageView>(ViewIds.share_assignee_download).alpha = if (group.download) 1f else 0.3f
        view.findViewById<ImageView>(ViewIds.share_assignee_upload).alpha = if (group.upload) 1f else 0.3f
        view.findViewById<ImageView>(ViewIds.share_assignee_share).alpha = if (group.share) 1f else 0.3f
        view.findViewById<ImageView>(ViewIds.share_assignee_sync).alpha = if (group.sync) 1f else 0.3f

        // Tapping the row opens the group's permission dialog.
        view.findViewById<ConstraintLayout>(ViewIds.share_assignee_container).setOnClickListener {
            callback.onGroupSelected(group)
        }

        // The end icon removes the group from the share.
        view.findViewById<ImageView>(ViewIds.share_assignee_remove).setOnClickListener {
            callback.onGroupRemoved(group)
        }
    }

}
