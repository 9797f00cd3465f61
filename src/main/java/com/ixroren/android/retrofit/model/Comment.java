/*
 * Maps one comment element onto a read-only object that the XML converter fills.
 */
package com.ixroren.android.retrofit.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One comment on a file or folder. The text arrives URI-encoded; whenTs is in epoch seconds.
 */
@Root(name = "comment", strict = false)
public class Comment {

    @Element(name = "id", required = false)
    private String id;

    @Element(name = "who", required = false)
    private String who;

    @Element(name = "text", required = false)
    private String text;

    /**
     * This is a boxed Long, so a comment without whents gives null rather than 0; callers that
     * unbox it must check for null first.
     */
    @Element(name = "whents", required = false)
    private Long whenTs;

    public Comment() {
    }

    public String getId() {
        return id;
    }

    public String getWho() {
        return who;
    }

    public String getText() {
        return text;
    }

    public Long getWhenTs() {
        return whenTs;
    }
}
