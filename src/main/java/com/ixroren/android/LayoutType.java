/*
 * AppState starts with TABLET_LAYOUT; reset() leaves the chosen layout unchanged.
 */
package com.ixroren.android;

public enum LayoutType {
    PHONE_LAYOUT,
    TABLET_LAYOUT
}
