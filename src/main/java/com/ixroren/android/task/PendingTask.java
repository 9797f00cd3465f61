/*
 * Carries one transfer as a plain value. The five constructor fields are final and set at
 * creation, while record and modified start at null and 0 until a caller assigns them.
 */
package com.ixroren.android.task;

import com.ixroren.android.offline.model.OfflineFolder;
import com.ixroren.android.offline.model.OfflineRecord;

import java.io.File;

/**
 * One transfer planned by an offline sync run: a server file to download into localFile, or, for a
 * two-way folder, localFile to upload into the server folder remotePath.
 */
public class PendingTask {
    public final boolean upload;
    public final OfflineFolder folder;
    public final String remotePath;
    public final File localFile;
    /**
     * Size supplied by the caller and stored as given; nothing here reads localFile to compute or
     * check it.
     */
    public final long size;
    /** For an upload, the record of the file to update once it is up; null for a new file. */
    public OfflineRecord record;
    /** For a download, the server's modification time (ms) to give the file. */
    public long modified;

    public PendingTask(boolean upload, OfflineFolder folder, String remotePath, File localFile, long size) {
        this.upload = upload;
        this.folder = folder;
        this.remotePath = remotePath;
        this.localFile = localFile;
        this.size = size;
    }
}
