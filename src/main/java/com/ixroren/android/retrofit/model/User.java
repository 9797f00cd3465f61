/*
 * Maps a user element onto an object that the XML converter fills through the empty constructor,
 * or that the eight-argument constructor builds outright. After creation only download, upload,
 * share and sync can change, through their setters.
 */
package com.ixroren.android.retrofit.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A user assigned to a share, with the permissions the share gives that user. The name is the
 * user id (or e-mail address) sent back as userid.
 */
@Root(name = "user", strict = false)
public class User {

    @Element(name = "name", required = false)
    private String name;

    /**
     * A missing permission element leaves its flag false, so a user parsed without these elements
     * holds no permissions.
     */
    @Element(name = "download", required = false)
    private boolean download;

    @Element(name = "upload", required = false)
    private boolean upload;

    @Element(name = "share", required = false)
    private boolean share;

    @Element(name = "sync", required = false)
    private boolean sync;

    @Element(name = "view", required = false)
    private boolean view;

    @Element(name = "manage", required = false)
    private boolean manage;

    @Element(name = "disallowdelete", required = false)
    private boolean disallowDelete;

    public User() {
    }

    /**
     * Takes name first, then download, upload, share, sync, view, manage and disallowDelete.
     * Swapping two booleans still compiles, so keep call sites in this order.
     */
    public User(String name, boolean download, boolean upload, boolean share, boolean sync, boolean view,
                boolean manage, boolean disallowDelete) {
        this.name = name;
        this.download = download;
        this.upload = upload;
        this.share = share;
        this.sync = sync;
        this.view = view;
        this.manage = manage;
        this.disallowDelete = disallowDelete;
    }

    public String getName() {
        return name;
    }

    public boolean getDownload() {
        return download;
    }

    /**
     * The setters change only this object; nothing here sends the change on.
     */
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

    public boolean getView() {
        return view;
    }
}
