/*
 * Reports a changed item count and path list; paths may be null.
 */
package com.ixroren.android.listener

interface PathListener {
    fun onItemCountChanged(count: Int)
    fun onPathsChanged(paths: List<String?>)
}
