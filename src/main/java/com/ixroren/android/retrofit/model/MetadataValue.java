/*
 * Maps one metadataset element, with its header fields and the attribute elements that follow them
 * inline. getAttributes returns the live list, so it is the one part callers can change in place.
 */
package com.ixroren.android.retrofit.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * One metadata set: assigned to a file object with its attributes, or offered for adding.
 */
@Root(name = "metadataset", strict = false)
public class MetadataValue {

    @Element(name = "id", required = false)
    private String id;

    @Element(name = "name", required = false)
    private String name;

    @Element(name = "description", required = false)
    private String description;

    @Element(name = "settype", required = false)
    private int setType;

    /** 1 when the user may edit the set. */
    @Element(name = "write", required = false)
    private int write;

    /**
     * totalAttributes is the server's count and is not derived from the list, so the two can
     * differ.
     */
    @Element(name = "totalattributes", required = false)
    private int totalAttributes;

    /**
     * Starts empty, so a set with no attribute elements gives an empty list, not null. inline=true
     * means the attribute elements sit directly inside metadataset with no wrapper.
     */
    @ElementList(entry = "attribute", inline = true, required = false)
    private List<MetadataAttribute> attributes = new ArrayList<>();

    public MetadataValue() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getSetType() {
        return setType;
    }

    public int getWrite() {
        return write;
    }

    public int getTotalAttributes() {
        return totalAttributes;
    }

    public List<MetadataAttribute> getAttributes() {
        return attributes;
    }
}
