package com.ixroren.android.listener

import com.ixroren.android.retrofit.model.Entry

/**
 * Callbacks from entry picking and the name and choice dialogs; createNote lets the implementer
 * reject a name.
 */
interface EntryListener {
    fun onEntryChosen(item: Entry)
    fun onRenameEntered(newName: String)
    fun onUploadPhotos()
    fun onDeleteConfirmed()
    fun onSyncModeChosen(path: String, twoWay: Boolean)
    fun onUploadVideos()
    fun createNote(name: String): Boolean
    fun onSyncHelp()
    fun onFolderNameEntered(name: String?)
}
