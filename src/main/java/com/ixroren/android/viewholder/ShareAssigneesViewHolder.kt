/*
 * Shows a share's assignees under a users tab and a groups tab, each titled with its count, above
 * one list of rows. The adapter is created once in init; each bind sets the titles, attaches the
 * adapter and registers a tab listener that sets showUsers and rebuilds the rows. populate clears
 * and refills the adapter's users, groups and row-type list, so the rows follow showUsers at the
 * moment it runs.
 */
package com.ixroren.android.viewholder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ixroren.android.R
import com.ixroren.android.R.id as ViewIds
import com.ixroren.android.adapter.ShareAssigneeAdapter
import com.ixroren.android.listener.ShareListener
import com.ixroren.android.retrofit.model.Group
import com.ixroren.android.retrofit.model.User
import com.google.android.material.tabs.TabLayout

class ShareAssigneesViewHolder(private val rootView: View, private val listener: ShareListener) : RecyclerView.ViewHolder(rootView) {
    private val adapter: ShareAssigneeAdapter
    var showUsers = true

    private fun populate(userList: ArrayList<User>, groupList: ArrayList<Group>) {
        adapter.entries.clear()
        adapter.users.clear()
        adapter.groups.clear()
        adapter.users.addAll(userList)
        adapter.groups.addAll(groupList)
        adapter.showUsers = showUsers
        // one row type per assignee, then a closing row
        if (showUsers) {
            // With 3 users on the users tab the rows become [102, 102, 102, 103]; on the groups
            // tab with no groups they are just [103], so the closing row is always present.
            for (i in userList.indices) {
                adapter.entries.add(102)
            }
        } else {
            for (i in groupList.indices) {
                adapter.entries.add(101)
            }
        }
        adapter.entries.add(103)
        adapter.notifyDataSetChanged()
    }

    fun bind(userList: ArrayList<User>, groupList: ArrayList<Group>) {
        val tabLayout = rootView.findViewById<TabLayout>(ViewIds.share_assignees_tabs)
        val usersTab = tabLayout.getTabAt(0)
        if (usersTab != null) {
            usersTab.text = rootView.context.getString(R.string.share_users, userList.size)
        }
        val groupsTab = rootView.findViewById<TabLayout>(ViewIds.share_assignees_tabs).getTabAt(1)
        if (groupsTab != null) {
            groupsTab.text = rootView.context.getString(R.string.share_groups, groupList.size)
        }
        val assigneesView = rootView.findViewById<RecyclerView>(ViewIds.share_assignees_recyclerview)
        assigneesView.adapter = adapter
        rootView.findViewById<TabLayout>(ViewIds.share_assignees_tabs).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // A null tab or any position other than 0 counts as the groups tab.
                showUsers = tab != null && tab.position == 0
                populate(userList, groupList)
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })
        // The first fill uses the current showUsers, which starts true and holds the last tab
        // choice.
        populate(userList, groupList)
    }

    init {
        val entries = ArrayList<Int>()
        val users = ArrayList<User>()
        val groups = ArrayList<Group>()
        adapter = ShareAssigneeAdapter(entries, users, groups, true, listener)
    }
}
