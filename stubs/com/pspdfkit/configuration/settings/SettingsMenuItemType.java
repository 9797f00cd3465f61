/*
 * Stand-in for the PDF viewer library com.pspdfkit, written for this project (the library itself is
 * not served here). Only the members the app calls.
 *
 * Entries a viewer's settings menu may offer.
 */
package com.pspdfkit.configuration.settings;

/**
 * The library's enum has more entries than these.
 */
public enum SettingsMenuItemType {
    SCROLL_DIRECTION,
    PAGE_LAYOUT,
    PAGE_TRANSITION
}
