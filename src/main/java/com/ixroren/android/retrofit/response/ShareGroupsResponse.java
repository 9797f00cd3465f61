/*
 * Holds a share's group assignments parsed by Simple XML, with unknown content ignored.
 */
package com.ixroren.android.retrofit.response;

import com.ixroren.android.retrofit.model.Group;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * The groups a share is assigned to, with their permissions.
 */
@Root(name = "groups", strict = false)
public class ShareGroupsResponse {

    /**
     * Starts empty, so a reply without group elements gives an empty list rather than null.
     */
    @ElementList(entry = "group", inline = true, required = false)
    private List<Group> groups = new ArrayList<>();

    public ShareGroupsResponse() {
    }

    public List<Group> getGroups() {
        return groups;
    }
}
