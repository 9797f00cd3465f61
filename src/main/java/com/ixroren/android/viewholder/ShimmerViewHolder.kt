package com.ixroren.android.viewholder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.facebook.shimmer.ShimmerFrameLayout
import com.ixroren.android.R.id as ViewIds

class ShimmerViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {


    /**
     * Only one of the two shimmer layouts gets startShimmer() on each call: the enabled one when active, the
     * disabled one otherwise.
     */
    fun setShimmerActive(active: Boolean) {
        if (active) {
            view.findViewById<ShimmerFrameLayout>(ViewIds.shimmer_layout_enabled).startShimmer()
        } else {
            view.findViewById<ShimmerFrameLayout>(ViewIds.shimmer_layout_disabled).startShimmer()
        }
    }
}
