/*
 * Builds the public and private tabs of a share-type switch once, when the holder is created, and
 * reports each later tab selection to the ShareListener as a share-type code.
 */
package com.ixroren.android.viewholder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ixroren.android.R
import com.ixroren.android.R.id as ViewIds
import com.ixroren.android.listener.ShareListener
import com.google.android.material.tabs.TabLayout

class ShareTypeViewHolder(private val rootView: View, private val isPrivate: Boolean, val listener: ShareListener) : RecyclerView.ViewHolder(rootView) {
    init {
        val shareTypeTabs = rootView.findViewById<TabLayout>(ViewIds.share_type_container)
        //Create tabs, and assign content
        val publicTab = shareTypeTabs.newTab()
        publicTab.text = rootView.context.getString(R.string.share_type_public)
        publicTab.setIcon(R.drawable.ic_public)
        val privateTab = shareTypeTabs.newTab()
        privateTab.text = rootView.context.getString(R.string.share_type_private)
        privateTab.setIcon(R.drawable.ic_private)
        //Add tabs to switch view
        shareTypeTabs.addTab(publicTab, 0, !isPrivate)
        shareTypeTabs.addTab(privateTab, 1, isPrivate)
        shareTypeTabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // A null tab is reported as the private type.
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // 9001 for the public tab, 9002 for the private tab
                if (tab != null && tab.position == 0) {
                    listener.onShareTypeChanged(9001)
                } else {
                    listener.onShareTypeChanged(9002)
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })
    }
}
