package com.ixroren.android.listener

/**
 * Receives progress updates and per-path results from a running task.
 */
interface TaskListener {
    fun onTaskProgress(progress: Int, message: String)
    fun onItemUpdated(statusMessage: String, path: String, status: Boolean)
}
