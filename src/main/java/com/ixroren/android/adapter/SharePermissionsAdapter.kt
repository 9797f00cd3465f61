/*
 * Builds the share settings list from integer codes in entries: 106 for the assignee block, 105
 * for the share type row, 101 for the permissions row, 103 for the password switch and 104 for the
 * password field. Any other code is shown as an unbound title row. Holders read their state from
 * the Share and from the isPrivate and passwordSwitchOn flags, which are fixed at construction, so
 * changing either flag takes a new adapter. All interactive holders report through one
 * ShareListener.
 */
package com.ixroren.android.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.ixroren.android.R
import com.ixroren.android.listener.ShareListener
import com.ixroren.android.retrofit.model.Group
import com.ixroren.android.retrofit.model.Share
import com.ixroren.android.retrofit.model.User
import com.ixroren.android.viewholder.PasswordViewHolder
import com.ixroren.android.viewholder.PermissionsViewHolder
import com.ixroren.android.viewholder.PlainViewHolder
import com.ixroren.android.viewholder.SharePasswordViewHolder
import com.ixroren.android.viewholder.ShareAssigneesViewHolder
import com.ixroren.android.viewholder.ShareTypeViewHolder

class SharePermissionsAdapter(val entries: ArrayList<Int>, val users: ArrayList<User>, val groups: ArrayList<Group>, private val isPrivate: Boolean, private val passwordSwitchOn: Boolean, private val share: Share, private val callback: ShareListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        return entries.size
    }

    override fun getItemViewType(position: Int): Int {
        return entries[position]
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewType = entries[position]
        // The 106 row receives the full users and groups lists at once rather than one item per
        // position.
        if (viewType == 106) {
            (holder as ShareAssigneesViewHolder).bind(users, groups)
        } else if (viewType == 101) {
            (holder as com.ixroren.android.viewholder.PermissionsViewHolder).bindPermissions(isPrivate, share.isPublicAccessAllowed, share.isPublicUploadAllowed, share.isPublicViewOnlyAllowed, share.isPublicUploadOnlyAllowed)
        } else if (viewType == 103) {
            (holder as SharePasswordViewHolder).bindSharePassword(!isPrivate && share.isPublicSecure == 1, passwordSwitchOn)
        } else if (viewType == 104) {
            (holder as com.ixroren.android.viewholder.PasswordViewHolder).bindPassword(if (isPrivate) "" else share.password)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View
        return if (viewType == 106) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.share_private_layout, parent, false)
            ShareAssigneesViewHolder(view, callback)
        } else if (viewType == 105) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.share_type_view_holder, parent, false)
            // ShareTypeViewHolder takes share.isPrivate here rather than the isPrivate field, and
            // 105 has no bind branch, so this row keeps the state it was given at creation.
            ShareTypeViewHolder(view, share.isPrivate, callback)
        } else if (viewType == 101) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.share_permissions_view_holder, parent, false)
            PermissionsViewHolder(view, callback)
        } else if (viewType == 103) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.share_password_switch_view_holder, parent, false)
            SharePasswordViewHolder(view, callback)
        } else if (viewType == 104) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.share_password_field_view_holder, parent, false)
            PasswordViewHolder(view, callback)
        } else {
            view = LayoutInflater.from(parent.context).inflate(R.layout.share_title_view_holder, parent, false)
            PlainViewHolder(view)
        }
    }

}
