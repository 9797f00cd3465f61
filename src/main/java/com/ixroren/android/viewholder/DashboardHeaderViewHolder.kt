/*
 * Binds a dashboard section header row. The section number chooses the icon, the title and whether
 * the show-all text is visible. A tap on that text sends the same number back through
 * FileClickListener.onShowAllClicked. Each branch sets all three views, so a recycled holder keeps
 * nothing from its previous section.
 */
package com.ixroren.android.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixroren.android.R
import com.ixroren.android.R.id as ViewIds
import com.ixroren.android.listener.FileClickListener

class DashboardHeaderViewHolder(private val view: View, val callback:FileClickListener) : RecyclerView.ViewHolder(view) {

    // Section 4 is the starred header, 3 the recent header and 0 the all files header.
    fun bindSection(section :Int) {
        when (section) {
            4 -> {
                view.findViewById<ImageView>(ViewIds.dashboard_section_header_icon).setImageResource(R.drawable.ic_star)
                view.findViewById<TextView>(ViewIds.dashboard_section_header_title).setText(R.string.starred_label)
                val button = view.findViewById<TextView>(ViewIds.dashboard_section_header_show_all)
                // Set to VISIBLE explicitly because a holder recycled from section 0 arrives with
                // the text GONE.
                button.visibility = View.VISIBLE
            }
            3 -> {
                view.findViewById<ImageView>(ViewIds.dashboard_section_header_icon).setImageResource(R.drawable.ic_recent)
                view.findViewById<TextView>(ViewIds.dashboard_section_header_title).setText(R.string.dashboard_recent_title)
                val button = view.findViewById<TextView>(ViewIds.dashboard_section_header_show_all)
                button.visibility = View.VISIBLE
             }
            0 -> {
                view.findViewById<ImageView>(ViewIds.dashboard_section_header_icon).setImageResource(R.drawable.ic_home)
                view.findViewById<TextView>(ViewIds.dashboard_section_header_title).setText(R.string.dashboard_all_files_title)
                view.findViewById<TextView>(ViewIds.dashboard_section_header_show_all).visibility = View.GONE
            }
        }
        // Attached for every section, including 0, where the text is GONE. A value that matches no
        // branch also gets it, and its views keep whatever the last binding set.
        view.findViewById<TextView>(ViewIds.dashboard_section_header_show_all).setOnClickListener {
            callback.onShowAllClicked(section)
        }
    }
}
