/*
 * Holds a group search reply parsed by Simple XML, ignoring unknown content.
 */
package com.ixroren.android.retrofit.response;

import com.ixroren.android.retrofit.model.Group;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * The user groups that can be added to a share.
 */
@Root(name = "groups", strict = false)
public class SearchGroupsResponse {

    /**
     * Without any group elements the list stays null, so callers check it before use.
     */
    @ElementList(entry = "group", inline = true, required = false)
    private List<Group> groups;

    public SearchGroupsResponse() {
    }

    public List<Group> getGroups() {
        return groups;
    }
}
