/*
 * Holds a share's user assignments parsed by Simple XML, with unknown content ignored.
 */
package com.ixroren.android.retrofit.response;

import com.ixroren.android.retrofit.model.User;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * The users a share is assigned to, with their permissions.
 */
@Root(name = "users", strict = false)
public class ShareUsersResponse {

    /**
     * Starts empty, so a reply without user elements leaves an empty list in place of null.
     */
    @ElementList(entry = "user", inline = true, required = false)
    private List<User> users = new ArrayList<>();

    public ShareUsersResponse() {
    }

    public List<User> getUsers() {
        return users;
    }
}
