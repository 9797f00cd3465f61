/*
 * Maps the meta block of a folder listing onto read-only fields that the XML converter fills.
 */
package com.ixroren.android.retrofit.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The "meta" block of a listing: the outcome of the call and what the folder allows.
 */
@Root(name = "meta", strict = false)
public class GetFileListMeta {

    /** "0" means the listing failed; message then holds the reason. */
    @Element(name = "result", required = false)
    private String result;

    /**
     * Null when the element is absent, so read it only after checking result.
     */
    @Element(name = "message", required = false)
    private String message;

    /**
     * downloadEnabled and uploadEnabled are ints; a missing element leaves 0, the same value as an
     * explicit 0.
     */
    @Element(name = "downloadenabled", required = false)
    private int downloadEnabled;

    @Element(name = "uploadenabled", required = false)
    private int uploadEnabled;

    public GetFileListMeta() {
    }

    public String getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    public int getDownloadEnabled() {
        return downloadEnabled;
    }

    public int getUploadEnabled() {
        return uploadEnabled;
    }
}
