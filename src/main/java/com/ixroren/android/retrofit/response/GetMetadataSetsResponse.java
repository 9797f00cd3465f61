/*
 * Maps a metadatasets answer onto its meta count and the metadataset elements listed inline after
 * it.
 */
package com.ixroren.android.retrofit.response;

import com.ixroren.android.retrofit.model.MetadataValue;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * The metadata sets that can still be added to a file object; meta.total counts them.
 */
@Root(name = "metadatasets", strict = false)
public class GetMetadataSetsResponse {

    @Element(name = "meta", required = false)
    private Meta meta;

    /**
     * Has no initializer, so an answer with no sets leaves the list null. total is parsed
     * separately and is never checked against the list size.
     */
    @ElementList(entry = "metadataset", inline = true, required = false)
    private List<MetadataValue> metadataSets;

    public GetMetadataSetsResponse() {
    }

    public Meta getMeta() {
        return meta;
    }

    public List<MetadataValue> getMetadataSets() {
        return metadataSets;
    }

    @Root(name = "meta", strict = false)
    public static class Meta {

        /**
         * Stays 0 when total is absent inside meta.
         */
        @Element(name = "total", required = false)
        private int total;

        public Meta() {
        }

        public int getTotal() {
            return total;
        }
    }
}
