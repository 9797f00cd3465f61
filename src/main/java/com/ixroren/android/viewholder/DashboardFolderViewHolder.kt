/*
 * Binds one top-level folder tile on the dashboard. The entry's path picks the icon and badge
 * background, the name fills the title, and a tap sends the entry, converted to a PropertyMap, to
 * the FileClickListener. Paths are matched against the team folder account and the login account,
 * both read from AppState at bind time.
 */
package com.ixroren.android.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.ixroren.android.AppState
import com.ixroren.android.R
import com.ixroren.android.R.id as ViewIds
import com.ixroren.android.listener.FileClickListener
import com.ixroren.android.retrofit.model.Entry
import com.ixroren.android.util.FileCloudUtils

class DashboardFolderViewHolder(
    private val rootView: View,
    val listener: FileClickListener
) : RecyclerView.ViewHolder(rootView) {

    fun bind(entry: Entry) {
        // A leading slash gives an empty first part: "/SHARED/x" splits to ["", "SHARED", "x"]
        // (size 3) and "/x" to ["", "x"] (size 2).
        val pathSections = entry.path.split("/")
        //If the entry is a team folder, then add the label
        if (pathSections.size == 3 && pathSections[1] == "SHARED" && pathSections[2] == AppState.getInstance().teamFolderAccount) {
            rootView.findViewById<ImageView>(ViewIds.dashboard_section_all_files_element_icon).setImageResource(R.drawable.ic_team_folders)
            rootView.findViewById<View>(ViewIds.dashboard_section_all_files_element_badge).setBackgroundResource(R.drawable.team_folders_badge)
        } else if (pathSections.size == 2) {
            // The null check guards the !! read. The account is tested before EXTERNAL, so an
            // account named EXTERNAL gets the my-files look, and any other one-segment path gets
            // the shared-with-me look. Paths of other lengths leave the icon and badge as they
            // are.
            if (AppState.getInstance().loginParams != null && pathSections[1] == AppState.getInstance().loginParams!!["account"]) {
                rootView.findViewById<ImageView>(ViewIds.dashboard_section_all_files_element_icon).setImageResource(R.drawable.ic_my_files)
                rootView.findViewById<View>(ViewIds.dashboard_section_all_files_element_badge).setBackgroundResource(R.drawable.my_files_badge)
            } else if (pathSections[1] == "EXTERNAL") {
                rootView.findViewById<ImageView>(ViewIds.dashboard_section_all_files_element_icon).setImageResource(R.drawable.ic_network_folders)
                rootView.findViewById<View>(ViewIds.dashboard_section_all_files_element_badge).setBackgroundResource(R.drawable.network_folders_badge)
            } else {
                rootView.findViewById<ImageView>(ViewIds.dashboard_section_all_files_element_icon).setImageResource(R.drawable.ic_shared_with_me)
                rootView.findViewById<View>(ViewIds.dashboard_section_all_files_element_badge).setBackgroundResource(R.drawable.shared_with_me_badge)
            }
        }
        rootView.findViewById<TextView>(ViewIds.dashboard_section_all_files_element_title).text = entry.name
        rootView.findViewById<ConstraintLayout>(ViewIds.dashboard_section_all_files_element_container).setOnClickListener {
            // Position 0 with no anchor view.
            listener.onItemAction(FileCloudUtils.entryToProperties(entry), 0, null)
        }
    }

}
