/*
 * Maps a colortags answer onto a meta block and the colortag elements listed inline after it.
 */
package com.ixroren.android.retrofit.response;

import com.ixroren.android.retrofit.model.ColorTag;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * The colour tags the server offers, and in "meta" whether the user may tag and which metadata
 * set and attribute hold the tag.
 */
@Root(name = "colortags", strict = false)
public class GetColorTagsResponse {

    /**
     * Null when the answer has no meta, and canWrite cannot be read then; check meta first.
     */
    @Element(name = "meta", required = false)
    private Meta meta;

    /**
     * Starts as an empty list, so an answer with no colortag elements gives an empty list, unlike
     * the list answers that leave null.
     */
    @ElementList(entry = "colortag", inline = true, required = false)
    private List<ColorTag> colorTags = new ArrayList<>();

    public GetColorTagsResponse() {
    }

    public Meta getMeta() {
        return meta;
    }

    public List<ColorTag> getColorTags() {
        return colorTags;
    }

    @Root(name = "meta", strict = false)
    public static class Meta {

        /** 1 when the user may set colour tags. */
        @Element(name = "canwrite", required = false)
        private int canWrite;

        /**
         * setId and attributeId are plain strings; each is null when its element is absent.
         */
        @Element(name = "setid", required = false)
        private String setId;

        @Element(name = "attributeid", required = false)
        private String attributeId;

        public Meta() {
        }

        public int getCanWrite() {
            return canWrite;
        }

        public String getSetId() {
            return setId;
        }

        public String getAttributeId() {
            return attributeId;
        }
    }
}
