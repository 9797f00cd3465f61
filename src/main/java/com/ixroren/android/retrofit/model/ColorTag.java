/*
 * Holds one colour-tag value parsed from the server's list; because strict is false, any other
 * child elements of colortag are ignored.
 */
package com.ixroren.android.retrofit.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One colour the server offers for tagging. The value is a colour string such as "#FF0000"; the
 * same string is stored as an entry's colortag.
 */
@Root(name = "colortag", strict = false)
public class ColorTag {

    @Element(name = "value", required = false)
    private String value;

    public ColorTag() {
    }

    public String getValue() {
        return value;
    }
}
