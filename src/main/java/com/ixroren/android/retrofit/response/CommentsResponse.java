/*
 * Maps a comments element whose comment children sit directly inside it, with no wrapper.
 */
package com.ixroren.android.retrofit.response;

import com.ixroren.android.retrofit.model.Comment;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * The comments of a file object; after adding, the new comment alone.
 */
@Root(name = "comments", strict = false)
public class CommentsResponse {

    /**
     * Has no initializer, so an answer without comment elements leaves the list null; check before
     * iterating.
     */
    @ElementList(entry = "comment", inline = true, required = false)
    private List<Comment> comments;

    public CommentsResponse() {
    }

    public List<Comment> getComments() {
        return comments;
    }
}
