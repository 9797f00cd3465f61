/*
 * Unwraps the usage element nested in diskusage into four strings, kept exactly as the server sent
 * them.
 */
package com.ixroren.android.retrofit.response;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The user's storage figures, as display strings.
 */
@Root(name = "diskusage", strict = false)
public class DiskUsageResponse {

    /**
     * The outer usage element holds an inner element also named usage. Simple XML resolves them by
     * nesting, so the inner one lands in Usage.usage, not here.
     */
    @Element(name = "usage", required = false)
    private Usage usage;

    public DiskUsageResponse() {
    }

    public Usage getUsage() {
        return usage;
    }

    @Root(name = "usage", strict = false)
    public static class Usage {

        @Element(name = "totalfiles", required = false)
        private String totalFiles;

        @Element(name = "totalfolders", required = false)
        private String totalFolders;

        @Element(name = "usage", required = false)
        private String usage;

        @Element(name = "limit", required = false)
        private String limit;

        public Usage() {
        }

        public String getTotalFiles() {
            return totalFiles;
        }

        public String getTotalFolders() {
            return totalFolders;
        }

        public String getUsage() {
            return usage;
        }

        public String getLimit() {
            return limit;
        }

        @Override
        public String toString() {
            // Joins the four values into one line, e.g. "files=12 folders=3 usage=1 GB limit=5
            // GB"; a missing value prints as null.
            return "files=" + totalFiles + " folders=" + totalFolders + " usage=" + usage + " limit=" + limit;
        }
    }
}
