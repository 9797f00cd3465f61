/*
 * Maps a listing onto its meta block and the entry elements listed inline beside it. It uses the
 * same root name as FileInfoResponse but holds a list instead of one entry.
 */
package com.ixroren.android.retrofit.response;

import com.ixroren.android.retrofit.model.Entry;
import com.ixroren.android.retrofit.model.GetFileListMeta;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * A folder listing: the "meta" block and one "entry" element per file or folder.
 */
@Root(name = "entries", strict = false)
public class GetFileListResponse {

    @Element(name = "meta", required = false)
    private GetFileListMeta meta;

    /**
     * Has no initializer, so an empty folder leaves the list null.
     */
    @ElementList(entry = "entry", inline = true, required = false)
    private List<Entry> entries;

    public GetFileListResponse() {
    }

    public GetFileListMeta getMeta() {
        return meta;
    }

    public List<Entry> getEntries() {
        return entries;
    }
}
