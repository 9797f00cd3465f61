/*
 * Page kinds; FileListLoader passes its value to FileCloudUtils to choose list commands.
 */
package com.ixroren.android;

public enum PageType {
    FILES,
    RECENT,
    FAVORITES,
    ABOUT,
    PREVIEW,
    COMMENT,
    SEARCH,
    APP_LINK_SHARE,
    INFO, SHARE, WRITE_NOTE
}
