/*
 * Fills the placeholder for a dashboard section with no items: a clock picture and no-recent text
 * when isRecent is true, a star picture and no-starred text otherwise.
 */
package com.ixroren.android.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixroren.android.R
import com.ixroren.android.R.id as ViewIds

class DashboardEmptyViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView) {
    fun bindEmptyState(isRecent: Boolean){
        // Both branches set the picture and the text, so a reused holder shows only the state of
        // its latest bind.
        if (isRecent) {
            rootView.findViewById<ImageView>(ViewIds.dashboard_empty_image).setImageResource(R.drawable.ic_clock_outlined)
            rootView.findViewById<TextView>(ViewIds.dashboard_empty_text).setText(R.string.dashboard_no_recent)
        } else {
            rootView.findViewById<ImageView>(ViewIds.dashboard_empty_image).setImageResource(R.drawable.ic_star_outlined)
            rootView.findViewById<TextView>(ViewIds.dashboard_empty_text).setText(R.string.dashboard_no_starred)
        }
    }
}
