package com.ixroren.android.listener

import com.ixroren.android.retrofit.model.MetadataAttribute

/**
 * Edits to a metadata set.
 */
interface MetadataListener {
    fun onKeyChanged(keyName: String)
    fun onAttributeAdded(newAttribute: MetadataAttribute)
    fun onAttributeRemoved(attributeId: String)
}
