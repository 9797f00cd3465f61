package com.ixroren.android.listener

import android.view.View
import com.ixroren.android.PropertyMap
import com.ixroren.android.retrofit.model.Entry

/**
 * Click, selection and paging events from file lists; view may be null, as dashboard folder tiles
 * pass it.
 */
interface FileClickListener {
    fun onItemAction(properties: PropertyMap, action: Int, view: View?)
    fun onSelectionChanged()
    fun onPageChanged(page: Int)
    fun onLoadMore()
    fun onScrollEnd()
    fun onEntryClicked(entry: Entry)
    fun onEmpty()
    fun onRetry()
    fun onTabSelected(item: Int)
    fun onEntryLongClicked(entry: Entry)
    fun onSwitch(isOn: Boolean)
}
