package com.ixroren.android.listener

import com.ixroren.android.retrofit.model.Entry

/**
 * Callbacks for actions on a single Entry or on the current selection; the implementer decides how
 * each action is carried out.
 */
interface EntryActionListener {
    fun copyEntry(item: Entry)
    fun selectAll()
    fun deleteEntry(item: Entry)
    fun shareEntry(item: Entry)
    fun favoriteEntry(item: Entry)
    fun clearSelection()
    fun moveEntry(item: Entry)
    fun hideMenu()
    fun lockEntry(item: Entry)
    fun downloadEntry(item: Entry)
    fun renameEntry(item: Entry)
    fun unlockEntry(item: Entry)
    fun previewEntry(item: Entry)
    fun setEntryStarred(item: Entry, isStarred: Boolean)
    fun viewEntryDetails(item: Entry)
    fun showEntryMenu(item: Entry)
    fun editMetadata(item: Entry)
    fun refreshList()
    fun showEmptyState()
    fun onBackPressed2()
    fun openEntry(item: Entry)
}
