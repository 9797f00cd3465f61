package com.ixroren.android.listener

import com.ixroren.android.retrofit.model.MetadataAttribute

/**
 * Edits to a metadata set; the key and added attribute may be null.
 */
interface MetadataListener {
    fun onKeyChanged(keyName: String?)
    fun onAttributeAdded(newAttribute: MetadataAttribute?)
    fun onAttributeRemoved(attributeId: String)
}
