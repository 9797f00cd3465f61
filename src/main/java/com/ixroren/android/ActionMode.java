/*
 * Modes held in AppState.actionMode; reset() returns it to NORMAL.
 */
package com.ixroren.android;

public enum ActionMode {
    NORMAL,
    EDIT,
    PASTE,
    UPLOAD
}
