/*
 * Sort direction kept in AppState; reset() restores ASCENDING.
 */
package com.ixroren.android;

public enum SortOrder {
    ASCENDING, DESCENDING
}
