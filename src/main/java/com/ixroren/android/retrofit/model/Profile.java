/*
 * Maps one profile element onto three read-only strings. Any element missing from the answer makes
 * its getter return null, and unknown child elements are ignored because strict is false.
 */
package com.ixroren.android.retrofit.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A user account found by a profile search.
 */
@Root(name = "profile", strict = false)
public class Profile {

    @Element(name = "emailid", required = false)
    private String emailId;

    @Element(name = "username", required = false)
    private String userName;

    @Element(name = "displayname", required = false)
    private String displayName;

    public Profile() {
    }

    public String getEmailId() {
        return emailId;
    }

    public String getUserName() {
        return userName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
