package com.ixroren.android.task;

import com.ixroren.android.offline.model.OfflineFolder;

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
    public final long size;

    public PendingTask(boolean upload, OfflineFolder folder, String remotePath, File localFile, long size) {
        this.upload = upload;
        this.folder = folder;
        this.remotePath = remotePath;
        this.localFile = localFile;
        this.size = size;
    }
}
