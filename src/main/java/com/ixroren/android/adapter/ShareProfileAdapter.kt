/*
 * Shows a single-type list of profiles, one row per item in entries, each bound by an
 * AddUserViewHolder that reports through the ShareListener.
 */
package com.ixroren.android.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.ixroren.android.R
import com.ixroren.android.listener.ShareListener
import com.ixroren.android.retrofit.model.Profile
import com.ixroren.android.viewholder.AddUserViewHolder

class ShareProfileAdapter(val entries: ArrayList<Profile>, private val callback: ShareListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        return entries.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as AddUserViewHolder).bind(entries[position])
    }

    /**
     * Every row uses the default view type 0 and the same share_add_user_view_holder layout that
     * ShareGroupAdapter inflates for groups.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.share_add_user_view_holder, parent, false)
        return AddUserViewHolder(view, callback)
    }

}
