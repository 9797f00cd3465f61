package com.ixroren.android.listener

import com.ixroren.android.retrofit.model.Entry

/**
 * Callbacks from entry picking and search; isAllowed lets the implementer reject a path.
 */
interface EntryListener {
    fun onEntryChosen(item: Entry)
    fun onSearch(query: String)
    fun onReset()
    fun onDismiss()
    fun onFolderChanged(path: String, modify: Boolean)
    fun onCancel2()
    fun isAllowed(path: String): Boolean
    fun onClose()
    fun onTextChanged(text: String?)
}
