package com.ixroren.android.listener;

import com.ixroren.android.FileMapList;

/**
 * Supplies the current folder listing plus reload, action-mode, select-all and sort callbacks.
 */
public interface FileOperationsListener {
    FileMapList getFolder();
    void onReload();
    void onActionModeChanged();
    void onSelectAll();
    void onSortChanged();
}
