/*
 * Maps one poll of a search onto its meta block and the entry elements listed inline beside it.
 */
package com.ixroren.android.retrofit.response;

import com.ixroren.android.retrofit.model.Entry;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * One poll of a search: its state in "meta" and, once complete, the matching entries.
 */
@Root(name = "search", strict = false)
public class DoSearchResponse {

    /**
     * Null when the answer lacks meta; read it before the entries to learn the status.
     */
    @Element(name = "meta", required = false)
    private Meta meta;

    /**
     * Has no initializer, so a poll without entry elements leaves the list null rather than empty.
     */
    @ElementList(entry = "entry", inline = true, required = false)
    private List<Entry> entries;

    public DoSearchResponse() {
    }

    public Meta getMeta() {
        return meta;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    @Root(name = "meta", strict = false)
    public static class Meta {

        /** "INPROGRESS" while the server still searches, then "COMPLETE". */
        @Element(name = "status", required = false)
        private String status;

        @Element(name = "id", required = false)
        private String id;

        /** Epoch seconds. */
        @Element(name = "completedtime", required = false)
        private long completedTime;

        public Meta() {
        }

        public String getStatus() {
            return status;
        }

        public String getId() {
            return id;
        }

        public long getCompletedTime() {
            return completedTime;
        }
    }
}
