/*
 * Holds one metadata attribute, either parsed by the XML converter through the empty constructor
 * or built by the full constructor. Afterwards only value can change, through setValue.
 */
package com.ixroren.android.retrofit.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One attribute of a metadata set on a file object. The value is edited in place before it is
 * saved.
 */
@Root(name = "attribute", strict = false)
public class MetadataAttribute {

    @Element(name = "id", required = false)
    private String id;

    @Element(name = "name", required = false)
    private String name;

    @Element(name = "description", required = false)
    private String description;

    /** An attribute with no value yet comes as an empty element, which the converter leaves unset: "" then. */
    @Element(name = "value", required = false)
    private String value = "";

    /**
     * attributeType is kept as raw text; nothing here checks that value fits it or that value is
     * one of enumValues.
     */
    @Element(name = "attributetype", required = false)
    private String attributeType;

    /** Comma-separated choices of an enumerated attribute. */
    @Element(name = "enumvalues", required = false)
    private String enumValues;

    /**
     * A missing iseditable element leaves false, so an attribute is read-only unless the answer
     * says otherwise.
     */
    @Element(name = "iseditable", required = false)
    private boolean isEditable;

    @Element(name = "setid", required = false)
    private String setId;

    public MetadataAttribute() {
    }

    /**
     * Copies every argument as given, so a null value passed here replaces the "" default, which
     * parsing never does.
     */
    public MetadataAttribute(String id, String name, String description, String value, String attributeType,
                             String enumValues, boolean isEditable, String setId) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.value = value;
        this.attributeType = attributeType;
        this.enumValues = enumValues;
        this.isEditable = isEditable;
        this.setId = setId;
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

    public String getValue() {
        return value;
    }

    /**
     * Changes only this object; passing null makes getValue return null despite the "" default.
     */
    public void setValue(String value) {
        this.value = value;
    }

    public String getAttributeType() {
        return attributeType;
    }

    public String getEnumValues() {
        return enumValues;
    }

    public boolean isEditable() {
        return isEditable;
    }

    public String getSetId() {
        return setId;
    }
}
