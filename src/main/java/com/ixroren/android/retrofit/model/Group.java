/*
 * Maps a group element onto an object whose five permission flags can change after parsing.
 * groupId and groupName have no setters, so they stay as parsed.
 */
package com.ixroren.android.retrofit.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A user group, and its permissions when it is assigned to a share.
 */
@Root(name = "group", strict = false)
public class Group {

    @Element(name = "groupid", required = false)
    private String groupId;

    @Element(name = "groupname", required = false)
    private String groupName;

    /**
     * A missing permission element leaves its flag false, so a group parsed without any of them
     * grants nothing.
     */
    @Element(name = "view", required = false)
    private boolean view;

    @Element(name = "download", required = false)
    private boolean download;

    @Element(name = "upload", required = false)
    private boolean upload;

    @Element(name = "share", required = false)
    private boolean share;

    @Element(name = "sync", required = false)
    private boolean sync;

    public Group() {
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public boolean getView() {
        return view;
    }

    /**
     * The setters change only this object; nothing here sends the change to the server.
     */
    public void setView(boolean view) {
        this.view = view;
    }

    public boolean getDownload() {
        return download;
    }

    public void setDownload(boolean download) {
        this.download = download;
    }

    public boolean getUpload() {
        return upload;
    }

    public void setUpload(boolean upload) {
        this.upload = upload;
    }

    public boolean getShare() {
        return share;
    }

    public void setShare(boolean share) {
        this.share = share;
    }

    public boolean getSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }
}
