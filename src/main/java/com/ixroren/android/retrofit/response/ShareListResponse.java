/*
 * Holds the shares of a listing or update reply, parsed by Simple XML with unknown content
 * ignored.
 */
package com.ixroren.android.retrofit.response;

import com.ixroren.android.retrofit.model.Share;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * Shares: all of the user's, the one of a path, or the one just created or updated.
 */
@Root(name = "shares", strict = false)
public class ShareListResponse {

    /**
     * Starts empty, so a reply with no share elements yields an empty list instead of null. Check
     * the size before reading an element.
     */
    @ElementList(entry = "share", inline = true, required = false)
    private List<Share> shares = new ArrayList<>();

    public ShareListResponse() {
    }

    public List<Share> getShares() {
        return shares;
    }
}
