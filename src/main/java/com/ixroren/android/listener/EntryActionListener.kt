/*
 * Callbacks for actions a user picks on one entry, such as rename, move, share, color tag or
 * offline toggling, plus a few with no entry argument that act outside a single item, such as
 * newFolder, takePhoto, writeNote or startScan.
 */
package com.ixroren.android.listener

import com.ixroren.android.retrofit.model.Entry

interface EntryActionListener {
    fun editEntry(item: Entry)
    fun newFolder()
    fun deleteEntry(item: Entry)
    fun shareEntry(item: Entry)
    fun copyEntryLink(item: Entry)
    fun chooseFilesToUpload()
    fun moveEntry(item: Entry)
    fun takePhoto()
    fun uploadToFolder(item: Entry)
    fun downloadFolder(item: Entry)
    fun renameEntry(item: Entry)
    fun sendEntry(item: Entry)
    fun downloadEntry(item: Entry)
    fun setEntryOffline(item: Entry, isOffline: Boolean)
    fun viewEntryDetails(item: Entry)
    fun chooseColorTag(item: Entry)
    fun copyEntry(item: Entry)
    fun writeNote()
    fun openMoreActions()
    fun startScan()
    fun toggleFavorite(item: Entry)
}
