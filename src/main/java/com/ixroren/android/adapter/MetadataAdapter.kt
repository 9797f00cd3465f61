/*
 * Shows a mixed list of rows whose kinds come from the integer codes in entries. Each code picks
 * both the layout that is inflated and the bind call that is made. Rows coded 700 and 701 read
 * from values, and rows coded 702 load sets for the current path. Every holder gets the same
 * MetadataListener to report through, and entries and values must be changed together before the
 * adapter is notified.
 */
package com.ixroren.android.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.ixroren.android.R
import com.ixroren.android.listener.MetadataListener
import com.ixroren.android.retrofit.model.MetadataAttribute
import com.ixroren.android.viewholder.MetadataAddViewHolder
import com.ixroren.android.viewholder.MetadataAttributeViewHolder
import com.ixroren.android.viewholder.MetadataViewHolder

/**
 * path is mutable and is read only when a 702 row binds, so a new path shows only after that row
 * is rebound.
 */
class MetadataAdapter(val entries: ArrayList<Int>, val values: ArrayList<MetadataAttribute>, var path: String, private val callback: MetadataListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        return entries.size
    }

    override fun getItemViewType(position: Int): Int {
        return entries[position]
    }

    // Position 0 is not backed by a value, so values are offset by one
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val type = entries[position]
        // For entries [702, 700, 701], position 1 binds values[0] and position 2 binds values[1];
        // a 700 or 701 code at position 0 would index values[-1] and throw.
        if (type == 702) {
            (holder as MetadataAddViewHolder).loadMetadataSets(path)
        }
        else if (type == 700) {
            (holder as MetadataAttributeViewHolder).bindAttribute(values[position - 1])
        } else if (type == 701) {
            (holder as MetadataViewHolder).bind(values[position - 1])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View
        if (viewType == 700) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.metadata_set_view_holder, parent, false)
            return MetadataAttributeViewHolder(view, callback)
        } else if (viewType == 702) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.metadata_add_view_holder, parent, false)
            return MetadataAddViewHolder(view, callback)
        } else {
            view = LayoutInflater.from(parent.context).inflate(R.layout.metadata_value_view_holder, parent, false)
            return MetadataViewHolder(view, callback)
        }
    }

}
