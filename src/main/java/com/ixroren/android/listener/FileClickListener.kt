/*
 * Callbacks from the file list: item actions carry the entry as a PropertyMap with its position
 * and an optional anchor view; sort, view type, paging, retry and selection events carry none.
 */
package com.ixroren.android.listener

import android.view.View
import com.ixroren.android.PropertyMap
import com.ixroren.android.retrofit.model.Entry

interface FileClickListener {
    fun onItemAction(properties: PropertyMap, position: Int, view: View?)
    fun onSortOrderClicked()
    fun onPageChanged(page: Int)
    fun onSelectionChanged()
    fun onSortTypeClicked()
    fun onEntryMenuClicked(entry: Entry)
    fun onRetry()
    fun onViewTypeClicked()
    fun onShowAllClicked(section: Int)
    fun onEntryInfoClicked(entry: Entry)
    fun onEditModeRequested(selectAll: Boolean)
}
