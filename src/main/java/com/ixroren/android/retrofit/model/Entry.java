/*
 * Carries one file or folder as the XML converter parsed it, and lets callers change the
 * descriptive fields afterwards through setters. Flags and the epoch time stay as the server's
 * strings; nothing here parses or checks them, so callers compare the text. Java serialization can
 * write the whole entry because every field is a String or a long.
 */
package com.ixroren.android.retrofit.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import java.io.Serializable;

/**
 * One file or folder of a listing, search result or file info answer (element "entry"). The
 * element names are the PropertyMap keys of FileCloudUtils.entryToProperties.
 */
@Root(name = "entry", strict = false)
public class Entry implements Serializable {

    /**
     * With required=false, a missing element leaves its field null, so every String getter here
     * may return null.
     */
    @Element(name = "path", required = false)
    private String path;

    @Element(name = "dirpath", required = false)
    private String dirPath;

    @Element(name = "name", required = false)
    private String name;

    @Element(name = "ext", required = false)
    private String ext;

    /**
     * This is the only numeric field: fullsize is parsed as a long and stays 0 when absent, while
     * size is kept as the server's text.
     */
    @Element(name = "fullsize", required = false)
    private long fullsize;

    @Element(name = "modified", required = false)
    private String modified;

    @Element(name = "type", required = false)
    private String type;

    @Element(name = "size", required = false)
    private String size;

    /**
     * modifiedepoch stays a string, so turning it into a time is up to the caller; an absent
     * element gives null, not 0.
     */
    @Element(name = "modifiedepoch", required = false)
    private String modifiedepoch;

    /**
     * isroot, canupload, candownload, commented and highlight have no setter, so they keep the
     * values the converter set.
     */
    @Element(name = "isroot", required = false)
    private String isroot;

    @Element(name = "isshared", required = false)
    private String isShared;

    @Element(name = "canupload", required = false)
    private String canupload;

    @Element(name = "candownload", required = false)
    private String candownload;

    /**
     * favoriteListId, isShared and colorTag have setters, so a caller can overwrite them on this
     * instance after parsing; the change stays local to the object.
     */
    @Element(name = "favoritelistid", required = false)
    private String favoriteListId;

    @Element(name = "commented", required = false)
    private String commented;

    @Element(name = "colortag", required = false)
    private String colorTag;

    @Element(name = "highlight", required = false)
    private String highlight;

    public Entry() {
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDirPath() {
        return dirPath;
    }

    public void setDirPath(String dirPath) {
        this.dirPath = dirPath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public long getFullsize() {
        return fullsize;
    }

    public void setFullsize(long fullsize) {
        this.fullsize = fullsize;
    }

    public String getModified() {
        return modified;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getModifiedepoch() {
        return modifiedepoch;
    }

    public void setModifiedepoch(String modifiedepoch) {
        this.modifiedepoch = modifiedepoch;
    }

    public String getIsroot() {
        return isroot;
    }

    public String getIsShared() {
        return isShared;
    }

    public void setIsShared(String isShared) {
        this.isShared = isShared;
    }

    public String getCanupload() {
        return canupload;
    }

    public String getCandownload() {
        return candownload;
    }

    public String getFavoriteListId() {
        return favoriteListId;
    }

    public void setFavoriteListId(String favoriteListId) {
        this.favoriteListId = favoriteListId;
    }

    public String getCommented() {
        return commented;
    }

    public String getColorTag() {
        return colorTag;
    }

    public void setColorTag(String colorTag) {
        this.colorTag = colorTag;
    }

    public String getHighlight() {
        return highlight;
    }
}
