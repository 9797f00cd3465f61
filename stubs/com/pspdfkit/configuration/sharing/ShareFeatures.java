/*
 * Stand-in for the PDF viewer library com.pspdfkit, written for this project (the library itself is
 * not served here). Only the members the app calls.
 *
 * Which ways of sharing a document a viewer offers. The app only ever asks for none, and that is
 * the only choice this stand-in has.
 */
package com.pspdfkit.configuration.sharing;

public final class ShareFeatures {

    private ShareFeatures() {
    }

    /** No sharing. */
    public static ShareFeatures none() {
        return new ShareFeatures();
    }
}
