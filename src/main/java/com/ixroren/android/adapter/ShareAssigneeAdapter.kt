/*
 * Lists share assignees as rows whose view type is the integer stored in entries at the same
 * position. Codes 101 and 102 bind a group or a user, 103 binds an add row driven by showUsers,
 * and any other code falls to a plain title row that is never bound. All interactive holders share
 * one ShareListener.
 */
package com.ixroren.android.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.ixroren.android.R
import com.ixroren.android.listener.ShareListener
import com.ixroren.android.retrofit.model.Group
import com.ixroren.android.retrofit.model.User

/**
 * users and groups are looked up with the adapter position itself, with no offset, so each list
 * needs an item at every position where entries holds its code; for entries [103, 102], users[1]
 * is bound, so users needs at least two items.
 */
class ShareAssigneeAdapter(val entries: ArrayList<Int>, val users: ArrayList<User>, val groups: ArrayList<Group>, var showUsers: Boolean, private val callback: ShareListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        return entries.size
    }

    override fun getItemViewType(position: Int): Int {
        return entries[position]
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewType = entries[position]
        // showUsers is read at bind time; after changing it, the 103 row must be rebound to show
        // the new state.
        if (viewType == 103) {
            (holder as com.ixroren.android.viewholder.AddAssigneeViewHolder).bind(showUsers)
        } else if (viewType == 102) {
            (holder as com.ixroren.android.viewholder.ShareUserViewHolder).bind(users[position])
        } else if (viewType == 101) {
            (holder as com.ixroren.android.viewholder.ShareGroupViewHolder).bind(groups[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View
        // Codes 101 and 102 share one layout and differ only in the holder class wrapped around
        // it.
        if (viewType == 101) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.share_assignee_view_holder, parent, false)
            return com.ixroren.android.viewholder.ShareGroupViewHolder(view, callback)
        } else if (viewType == 102) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.share_assignee_view_holder, parent, false)
            return com.ixroren.android.viewholder.ShareUserViewHolder(view, callback)
        } else if (viewType == 103) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.share_add_assignee_view_holder, parent, false)
            return com.ixroren.android.viewholder.AddAssigneeViewHolder(view, callback)
        } else {
            view = LayoutInflater.from(parent.context).inflate(R.layout.share_title_view_holder, parent, false)
            return com.ixroren.android.viewholder.PlainViewHolder(view)
        }
    }

}
