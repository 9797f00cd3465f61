/*
 * log is synchronized, so lines from different threads never interleave in the file and the shared
 * SimpleDateFormat is used by one thread at a time. Each call first lets the superclass write to
 * logcat, then appends its own line.
 */
package com.ixroren.android.logging;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

/**
 * Logs to logcat like Timber's debug tree and appends every line to logs.txt in the app's files
 * folder, the file the send-logs command uploads.
 */
public class LogTree extends Timber.DebugTree {
    /**
     * Indexed by priority minus Log.VERBOSE: Log.WARN, which is 5, gives index 3, which is 'W'.
     */
    private static final String LEVELS = "VDIWEA";

    private final File logFile;
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public LogTree(Context context) {
        logFile = new File(context.getFilesDir(), "logs.txt");
    }

    @Override
    protected synchronized void log(int priority, String tag, String message, Throwable t) {
        super.log(priority, tag, message, t);
        char level = priority >= Log.VERBOSE && priority <= Log.ASSERT ? LEVELS.charAt(priority - Log.VERBOSE) : '?';
        // The file is opened in append mode and closed on each call, so no handle stays open
        // between lines.
        try (PrintWriter writer = new PrintWriter(new FileWriter(logFile, true))) {
            // Timber has already appended the stack trace of t to message.
            writer.println(timeFormat.format(new Date()) + " " + level + "/" + tag + ": " + message);
        } catch (IOException e) {
            // Errors go to android.util.Log directly; logging them through Timber would call back
            // into this tree.
            Log.e("LogTree", "Cannot write " + logFile.getPath(), e);
        }
    }
}
