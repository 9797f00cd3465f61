/*
 * Holds a profile search reply parsed by Simple XML. Unknown elements are skipped.
 */
package com.ixroren.android.retrofit.response;

import com.ixroren.android.retrofit.model.Profile;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * The user profiles matching a search filter.
 */
@Root(name = "profiles", strict = false)
public class SearchProfilesResponse {

    /**
     * A reply with no profile elements leaves this null rather than an empty list.
     */
    @ElementList(entry = "profile", inline = true, required = false)
    private List<Profile> profiles;

    public SearchProfilesResponse() {
    }

    public List<Profile> getProfiles() {
        return profiles;
    }
}
