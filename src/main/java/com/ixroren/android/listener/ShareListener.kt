package com.ixroren.android.listener

import com.ixroren.android.retrofit.model.Group
import com.ixroren.android.retrofit.model.User

/**
 * Callbacks from the share screen rows. onShareTypeChanged receives 9001 for the public tab and
 * 9002 for the private tab.
 */
interface ShareListener {
    fun onShareTypeChanged(publicShare: Int)
    fun onPublicToggle(isChecked: Boolean)
    fun onUserSelected(item: User)
    fun onUserRemoved(user: User)
    fun onGroupSelected(group: Group)
    fun onGroupRemoved(group: Group)
    fun onPermissionChanged(permission: String, isChecked: Boolean)
    fun onShareClear()
    fun onShareStart()
    fun onSharePermissionsChanged(canDownload: Boolean, canUpload: Boolean, canShare: Boolean)
    fun onLinkCopied(link: String)
    fun onGroupShare(group: Group)
}
