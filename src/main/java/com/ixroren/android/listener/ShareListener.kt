/*
 * Callbacks from share settings: share type as an int code, password protection and its text,
 * view, download and upload flags, and adding, selecting or removing users and groups by object or
 * email.
 */
package com.ixroren.android.listener

import com.ixroren.android.retrofit.model.Group
import com.ixroren.android.retrofit.model.User

interface ShareListener {
    fun onShareTypeChanged(shareType: Int)
    fun onPasswordToggled(isProtected: Boolean)
    fun onUserSelected(item: User)
    fun onUserRemoved(user: User)
    fun onGroupAdded(group: Group)
    fun onGroupSelected(group: Group)
    fun onUserAdded(email: String, isExistingUser: Boolean)
    fun onAddGroupClicked()
    fun onAddUserClicked()
    fun onSharePermissionsChanged(canView: Boolean, canDownload: Boolean, canUpload: Boolean)
    fun onPasswordChanged(password: String)
    fun onGroupRemoved(group: Group)
}
