/*
 * Sets are added or removed by id; attribute edits pass the whole attribute.
 */
package com.ixroren.android.listener

import com.ixroren.android.retrofit.model.MetadataAttribute

/**
 * Edits to a metadata set.
 */
interface MetadataListener {
    fun onSetAdded(setId: String)
    fun onAttributeChanged(attribute: MetadataAttribute)
    fun onSetRemoved(setId: String)
}
