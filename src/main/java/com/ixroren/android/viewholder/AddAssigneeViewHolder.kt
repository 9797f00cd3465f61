/*
 * Fills one of two fixed rows that start adding a share assignee. The isUser flag passed to bind
 * picks both the row's label and the ShareListener callback it fires.
 */
package com.ixroren.android.viewholder

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixroren.android.R
import com.ixroren.android.R.id as ViewIds
import com.ixroren.android.listener.ShareListener

class AddAssigneeViewHolder(private val view: View, val callback: ShareListener) :
    RecyclerView.ViewHolder(view) {

    /**
     * A recycled holder may be bound again as the other kind. Both branches therefore set the text
     * and replace the click listener, so nothing carries over from the earlier binding.
     */
    fun bind(isUser: Boolean) {
        if (isUser) {
            view.findViewById<TextView>(ViewIds.add_assignee_text).text = view.context.getString(R.string.share_add_user)
            // A user row calls onAddUserClicked; the other row calls onAddGroupClicked.
            view.setOnClickListener {
                callback.onAddUserClicked()
            }
        } else {
            view.findViewById<TextView>(ViewIds.add_assignee_text).text = view.context.getString(R.string.share_add_group)
            view.setOnClickListener {
                callback.onAddGroupClicked()
            }
        }
    }

}
