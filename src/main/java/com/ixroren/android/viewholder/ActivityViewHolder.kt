/*
 * Fills one activity stream row from an ActivityStreamRecord: an optional date separator, the
 * author's picture and name, an action label picked by numeric code, and a time text from whents.
 * The adapter decides per row whether the separator shows. Views are looked up again on every
 * bind, and each bind sets or hides each view, so a recycled row keeps nothing from its last
 * record.
 */
package com.ixroren.android.viewholder

import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ixroren.android.AppState
import com.ixroren.android.R
import com.ixroren.android.R.id as ViewIds
import com.ixroren.android.retrofit.model.ActivityStreamRecord
import com.ixroren.android.util.LastUpdatedFormatter.RelativeTimeHelper

class ActivityViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView) {
    fun bind(entry: ActivityStreamRecord, showHeader: Boolean) {
        // GONE rather than INVISIBLE, so a hidden separator takes no space; its text is only set
        // when it shows.
        if (showHeader) {
            rootView.findViewById<TextView>(ViewIds.activity_date_separator_text).visibility = View.VISIBLE
            rootView.findViewById<TextView>(ViewIds.activity_date_separator_text).text = RelativeTimeHelper.formatDayDate(entry.whents)
        } else {
            rootView.findViewById<TextView>(ViewIds.activity_date_separator_text).visibility = View.GONE
        }
        // The image is fetched only when the record flags one; otherwise the default picture
        // replaces whatever a recycled row showed or was still loading.
        if (entry.hasProfileImage == 1) {
            // Uri.encode keeps the author name as one query value: a name "a b&c" is sent as
            // "a%20b%26c". Any hasProfileImage value other than 1, including 0, takes the default
            // picture branch.
            val userImageURL = AppState.getInstance().remoteUrl + "/core/getprofileimage?username=" + Uri.encode(entry.who)
            // Glide shows the default picture while the request runs and crops the loaded image to
            // a circle.
            Glide.with(itemView.context).load(userImageURL).placeholder(R.drawable.ic_default_profile).circleCrop().into(rootView.findViewById<ImageView>(ViewIds.activity_profile_image))
        } else {
            Glide.with(itemView.context).clear(rootView.findViewById<ImageView>(ViewIds.activity_profile_image))
            rootView.findViewById<ImageView>(ViewIds.activity_profile_image).setImageResource(R.drawable.ic_default_profile)
        }
        rootView.findViewById<TextView>(ViewIds.activity_author).text = entry.who
        // Codes 3 and 4 both show the deleted text; any code outside 1 to 16, such as 0 or 17,
        // falls to the metadata-values text, so every record still gets a label.
        rootView.findViewById<TextView>(ViewIds.activity_action).text = when (entry.actionCode) {
            1 -> itemView.context.getString(R.string.activity_added)
            2 -> itemView.context.getString(R.string.activity_created)
            3 -> itemView.context.getString(R.string.activity_deleted)
            4 -> itemView.context.getString(R.string.activity_deleted)
            5 -> itemView.context.getString(R.string.activity_updated)
            6 -> itemView.context.getString(R.string.activity_downloaded)
            7 -> itemView.context.getString(R.string.activity_public_share)
            8 -> itemView.context.getString(R.string.activity_private_share)
            9 -> itemView.context.getString(R.string.activity_remove_share)
            10 -> itemView.context.getString(R.string.activity_renamed)
            11 -> itemView.context.getString(R.string.activity_locked)
            12 -> itemView.context.getString(R.string.activity_unlocked)
            13 -> itemView.context.getString(R.string.activity_viewed)
            14 -> itemView.context.getString(R.string.activity_emailed)
            15 -> itemView.context.getString(R.string.activity_add_metadata_set)
            16 -> itemView.context.getString(R.string.activity_remove_metadata_set)
            else -> itemView.context.getString(R.string.activity_save_metadata_values)
        }
        rootView.findViewById<TextView>(ViewIds.activity_date).text = RelativeTimeHelper.formatLastUpdated(itemView.context, entry.whents)
    }
}
