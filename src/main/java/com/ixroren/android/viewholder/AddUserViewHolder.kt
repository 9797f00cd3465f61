package com.ixroren.android.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ixroren.android.AppState
import com.ixroren.android.R
import com.ixroren.android.R.id as ViewIds
import com.ixroren.android.listener.ShareListener
import com.ixroren.android.retrofit.model.Profile

/**
 * Candidate user row. Tapping it calls onUserAdded with the email and true.
 */
class AddUserViewHolder(private val view: View, val callback: ShareListener) :
    RecyclerView.ViewHolder(view) {

    fun bind(profile: Profile) {
        view.setOnClickListener {
            callback.onUserAdded(profile.emailId, true)
        }

        // The picture is requested from remoteUrl by user name, with ic_share_user as the placeholder.
        Glide.with(itemView.context)
            .load(AppState.getInstance().remoteUrl + "/core/getprofileimage?username=" + profile.userName)
            .placeholder(R.drawable.ic_share_user)
            .circleCrop()
            .into(view.findViewById<ImageView>(ViewIds.share_add_assignee_icon))
        view.findViewById<TextView>(ViewIds.share_add_assignee_name).text = profile.displayName
        view.findViewById<TextView>(ViewIds.share_add_assignee_email).text = profile.emailId
    }

}
