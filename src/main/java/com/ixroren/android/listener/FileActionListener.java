/*
 * Callback for taps on a file row and on its actions button; onItemClicked also gets the position
 * and an icon view, which may be null.
 */
package com.ixroren.android.listener;

import android.view.View;

import androidx.annotation.Nullable;

import com.ixroren.android.retrofit.model.Entry;

public interface FileActionListener {
    void onItemClicked(Entry entry, int position, @Nullable View imageView);
    void onActionsClicked(Entry entry);
}
