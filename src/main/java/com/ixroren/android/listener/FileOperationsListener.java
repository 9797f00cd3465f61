package com.ixroren.android.listener;

import com.ixroren.android.FileMapList;

/**
 * Supplies the current folder listing plus refresh, delete, new-folder and upload callbacks.
 */
public interface FileOperationsListener {
    FileMapList getFolder();
    void onRefresh2();
    void onDelete();
    void onNewFolder();
    void onUpload();
}
