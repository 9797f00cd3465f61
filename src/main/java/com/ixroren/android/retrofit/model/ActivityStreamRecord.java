/*
 * Maps one activity element of an activity-stream answer onto a read-only record. The XML
 * converter fills the fields through the no-argument constructor, and the getters only read them
 * back.
 */
package com.ixroren.android.retrofit.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One event of a file object's activity stream: who did what, and when (epoch seconds).
 */
@Root(name = "activity", strict = false)
public class ActivityStreamRecord {

    /**
     * A missing whents leaves 0, which as epoch seconds reads as the start of 1970.
     */
    @Element(name = "whents", required = false)
    private long whents;

    @Element(name = "who", required = false)
    private String who;

    /** 1 when the server holds a profile image for who. */
    @Element(name = "hasprofileimage", required = false)
    private int hasProfileImage;

    @Element(name = "actioncode", required = false)
    private int actionCode;

    public ActivityStreamRecord() {
    }

    public long getWhents() {
        return whents;
    }

    public String getWho() {
        return who;
    }

    public int getHasProfileImage() {
        return hasProfileImage;
    }

    public int getActionCode() {
        return actionCode;
    }
}
