/*
 * Maps a share element onto read-only fields, and adds password and isPrivate, which only the
 * setters fill. Every numeric flag stays the int that was sent; the getters return it unconverted,
 * so callers compare numbers.
 */
package com.ixroren.android.retrofit.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A share of a file or folder. The isPublic* flags are 0 or 1; all four access flags 0 make a
 * private share. password and isPrivate are kept by the app and are not part of the answer.
 */
@Root(name = "share", strict = false)
public class Share {

    @Element(name = "shareid", required = false)
    private String shareId;

    @Element(name = "sharename", required = false)
    private String shareName;

    @Element(name = "sharelocation", required = false)
    private String shareLocation;

    @Element(name = "shareurl", required = false)
    private String shareUrl;

    @Element(name = "sharedobjname", required = false)
    private String sharedObjName;

    /**
     * validityPeriod stays the server's text; nothing here parses it.
     */
    @Element(name = "validityperiod", required = false)
    private String validityPeriod;

    /**
     * shareSizeLimit and maxDownloads are parsed as numbers; an absent element leaves 0, which
     * cannot be told apart from an explicit 0 here.
     */
    @Element(name = "sharesizelimit", required = false)
    private long shareSizeLimit;

    @Element(name = "maxdownloads", required = false)
    private int maxDownloads;

    @Element(name = "isnotificationhidden", required = false)
    private int isNotificationHidden;

    /**
     * The four access flags are independent ints. Nothing here enforces any combination or derives
     * isPrivate from them, so setPrivate must be called to keep isPrivate in step.
     */
    @Element(name = "ispublicaccessallowed", required = false)
    private int isPublicAccessAllowed;

    @Element(name = "ispublicuploadallowed", required = false)
    private int isPublicUploadAllowed;

    @Element(name = "ispublicviewonlyallowed", required = false)
    private int isPublicViewOnlyAllowed;

    @Element(name = "ispublicuploadonlyallowed", required = false)
    private int isPublicUploadOnlyAllowed;

    /** 1 when the share is protected by a password. */
    @Element(name = "ispublicsecure", required = false)
    private int isPublicSecure;

    /**
     * Read back through isValid(), which returns an int rather than a boolean, so callers compare
     * the number instead of using it as a condition.
     */
    @Element(name = "isvalid", required = false)
    private int isValid;

    /**
     * Has no annotation, so the converter neither reads nor writes password; it stays "" until
     * setPassword runs.
     */
    private String password = "";

    /**
     * Also has no annotation, so it is false after parsing, whatever the access flags say.
     */
    private boolean isPrivate;

    public Share() {
    }

    public String getShareId() {
        return shareId;
    }

    public String getShareName() {
        return shareName;
    }

    public String getShareLocation() {
        return shareLocation;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public String getSharedObjName() {
        return sharedObjName;
    }

    public String getValidityPeriod() {
        return validityPeriod;
    }

    public long getShareSizeLimit() {
        return shareSizeLimit;
    }

    public int getMaxDownloads() {
        return maxDownloads;
    }

    public int getIsNotificationHidden() {
        return isNotificationHidden;
    }

    public int getIsPublicAccessAllowed() {
        return isPublicAccessAllowed;
    }

    public int getIsPublicUploadAllowed() {
        return isPublicUploadAllowed;
    }

    public int getIsPublicViewOnlyAllowed() {
        return isPublicViewOnlyAllowed;
    }

    public int getIsPublicUploadOnlyAllowed() {
        return isPublicUploadOnlyAllowed;
    }

    public int getIsPublicSecure() {
        return isPublicSecure;
    }

    public int isValid() {
        return isValid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public void setPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }
}
