/*
 * Shows a single-type list of groups, one row per item in entries, each bound by an
 * AddGroupViewHolder that reports through the ShareListener.
 */
package com.ixroren.android.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.ixroren.android.R
import com.ixroren.android.listener.ShareListener
import com.ixroren.android.retrofit.model.Group
import com.ixroren.android.viewholder.AddGroupViewHolder

class ShareGroupAdapter(val entries: ArrayList<Group>, private val callback: ShareListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        return entries.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as AddGroupViewHolder).bind(entries[position])
    }

    /**
     * With no getItemViewType override, every row has type 0 and reuses the
     * share_add_user_view_holder layout that ShareProfileAdapter also inflates.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.share_add_user_view_holder, parent, false)
        return AddGroupViewHolder(view, callback)
    }

}
