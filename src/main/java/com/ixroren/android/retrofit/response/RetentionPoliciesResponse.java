/*
 * Holds a retention policy reply parsed by Simple XML, with unknown elements and attributes
 * ignored.
 */
package com.ixroren.android.retrofit.response;

import com.ixroren.android.retrofit.model.RetentionPolicy;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * The retention policies that apply to a file object.
 */
@Root(name = "policies", strict = false)
public class RetentionPoliciesResponse {

    /**
     * Policy elements sit directly under the root. A reply with none leaves this field null rather
     * than empty.
     */
    @ElementList(entry = "policy", inline = true, required = false)
    private List<RetentionPolicy> policies;

    public RetentionPoliciesResponse() {
    }

    public List<RetentionPolicy> getPolicies() {
        return policies;
    }
}
