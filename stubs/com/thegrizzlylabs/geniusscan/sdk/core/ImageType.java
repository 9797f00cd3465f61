/*
 * Stand-in for the document-scanning library com.thegrizzlylabs.geniusscan.sdk, written for this
 * project (the library itself is not served here). Only the members the app calls.
 *
 * How a page is enhanced. This stand-in has a single kind: the page is kept as photographed (only
 * cropped to its quadrangle).
 */
package com.thegrizzlylabs.geniusscan.sdk.core;

public enum ImageType {
    PHOTO
}
