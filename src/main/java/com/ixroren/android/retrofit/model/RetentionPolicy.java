/*
 * Maps one policy element onto read-only fields that the XML converter fills.
 */
package com.ixroren.android.retrofit.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A retention policy that applies to a file object.
 */
@Root(name = "policy", strict = false)
public class RetentionPolicy {

    @Element(name = "name", required = false)
    private String name;

    /**
     * description and expiry_date_local start as "", so a policy without them reads as empty text,
     * while a missing name still gives null.
     */
    @Element(name = "description", required = false)
    private String description = "";

    /**
     * Kept as the server's text; nothing here parses it into a date.
     */
    @Element(name = "expiry_date_local", required = false)
    private String expiry_date_local = "";

    /** 1 when the policy is in effect for the file object. */
    @Element(name = "is_effective", required = false)
    private int is_effective;

    public RetentionPolicy() {
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getExpiry_date_local() {
        return expiry_date_local;
    }

    public int getIs_effective() {
        return is_effective;
    }
}
