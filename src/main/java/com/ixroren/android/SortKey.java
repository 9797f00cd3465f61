/*
 * Sort fields for file lists; AppState.reset() restores SORT_ALPHA.
 */
package com.ixroren.android;

public enum SortKey {
    SORT_ALPHA, SORT_SIZE, SORT_DATE
}
