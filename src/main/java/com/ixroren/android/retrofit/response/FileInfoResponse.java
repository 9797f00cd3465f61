/*
 * Unwraps the single entry child of an entries element into an Entry; getEntry returns null when
 * the answer holds none.
 */
package com.ixroren.android.retrofit.response;

import com.ixroren.android.retrofit.model.Entry;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The details of one file, as a single "entry" element.
 */
@Root(name = "entries", strict = false)
public class FileInfoResponse {

    @Element(name = "entry", required = false)
    private Entry entry;

    public FileInfoResponse() {
    }

    public Entry getEntry() {
        return entry;
    }
}
