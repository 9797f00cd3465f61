/*
 * Ends a download either with a failure detail or with a path.
 */
package com.ixroren.android.listener;

/**
 * Callbacks for a download that failed or finished.
 */
public interface DownloadListener
{
    void onDownloadFailed(String detail);
    void onDownloadFinished(String path);
}
