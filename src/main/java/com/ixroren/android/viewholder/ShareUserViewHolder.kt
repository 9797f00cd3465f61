/*
 * Binds a user row of the share list. bind puts the user's name in the email field and sets each
 * of five permission icons' alpha from the user's flags. It also attaches click handlers that pass
 * this user to the ShareListener. The handlers are replaced on each bind, so a recycled row always
 * calls back with the user currently bound. Unlike the group row, it never sets the assignee icon.
 */
package com.ixroren.android.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.ixroren.android.R.id as ViewIds
import com.ixroren.android.listener.ShareListener
import com.ixroren.android.retrofit.model.User

/**
 * One row for a user share: tapping the row selects the user, the remove icon removes it.
 */
class ShareUserViewHolder(private val rootView: View, val listener: ShareListener) : RecyclerView.ViewHolder(rootView) {
    fun bind(user: User) {
        rootView.findViewById<ConstraintLayout>(ViewIds.share_assignee_container).setOnClickListener { listener.onUserSelected(user) }
        rootView.findViewById<ImageView>(ViewIds.share_assignee_remove).setOnClickListener { listener.onUserRemoved(user) }
        // The email field shows user.name, whatever that holds.
        rootView.findViewById<TextView>(ViewIds.share_assignee_email).text = user.name
        // Each permission icon is fully opaque when granted and dimmed to 0.3 when not.
        rootView.findViewById<ImageView>(ViewIds.share_assignee_view).alpha = if (user.view) 1f else 0.3f
        rootView.findViewById<ImageView>(ViewIds.share_assignee_download).alpha = if (user.download) 1f else 0.3f
        rootView.findViewById<ImageView>(ViewIds.share_assignee_upload).alpha = if (user.upload) 1f else 0.3f
        rootView.findViewById<ImageView>(ViewIds.share_assignee_share).alpha = if (user.share) 1f else 0.3f
        rootView.findViewById<ImageView>(ViewIds.share_assignee_sync).alpha = if (user.sync) 1f else 0.3f
    }
}
