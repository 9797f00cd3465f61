package com.ixroren.android.listener

/**
 * Reports whether the list shows one column (list view) or a grid.
 */
interface ToggleListener {
    fun onListViewToggled(isListView: Boolean)
}
