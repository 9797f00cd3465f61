/*
 * Keeps one download batch and one upload batch for the whole process in a singleton, with stacks
 * of pending work, counters and the live Retrofit call, so notification actions can pause, resume
 * or cancel the work later. A download starts in downloadEntries or downloadEntry, which fill
 * downloadStack, post the progress notification and pop the first entry into startDownload, which
 * hands the response body to DocConvertTask. An upload starts in uploadFiles, which fills
 * uploadStack and pops into uploadFile, whose success callback updates the notification and pops
 * the next file until the stack is empty. All download notifications share id 314159 and all
 * upload notifications 314160, so each post replaces the one before. Pause methods cancel the call
 * and post resume and cancel actions, and resume methods push the interrupted item back and start
 * it again.
 */
package com.ixroren.android.util

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.ixroren.android.R
import com.ixroren.android.listener.DownloadListener
import com.ixroren.android.receiver.NotificationReceiver
import com.ixroren.android.retrofit.model.Entry
import com.ixroren.android.task.DocConvertTask
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.lang.ref.WeakReference
import java.util.Stack
import timber.log.Timber

/**
 * Provides helper methods to download / upload files in the background without
 * requiring to keep the activity in foreground.
 * The context of the download / upload is saved as global variables here to allow
 * resuming the download / upload if it is paused.
 */
object TransferManager {
    // Download manager info
    private var downloadCall: Call<ResponseBody?>? = null
    /**
     * The entry being transferred now. It is already popped from downloadStack, so pause and
     * resume read it from here to show its size and push it back.
     */
    private var currentDownloadEntry = Entry()
    /**
     * Listener passed to each DocConvertTask, kept so resumeDownload can restart with the same
     * one.
     */
    private var downloadCallback: DownloadListener? = null
    @JvmField
    var downloadStack = Stack<Entry>()
    @JvmField
    var downloadedPaths = Stack<String>()
    @JvmField
    var downloadFolder: String? = null
    @JvmField
    var downloadCount = 0
    private var downloadBaseUrl: String? = null
    /**
     * Byte total shown in the notification text. It starts at the first entry's size and grows by
     * the top entry's size on each in-progress update.
     */
    @JvmField
    var downloadedBytes = 0L
    @JvmField
    var downloadCancelled = false

    // Upload manager info
    private var uploadCall: Call<String?>? = null
    /**
     * Base URL and destinationPath are kept so resumeUpload can restart the interrupted file
     * without its caller.
     */
    private var uploadBaseUrl: String? = null
    /**
     * Set before each upload call. resumeUpload pushes it back, and the finished notification
     * shows its name.
     */
    private var currentUploadFile: File? = null
    /**
     * Batch size, set by showUploadProgressNotification and used like downloadCount.
     */
    @JvmField
    var uploadCount = 0
    @JvmField
    var destinationPath: String? = null
    /**
     * Set only by cancelUpload and cleared by uploadFiles. Pausing an upload leaves it unchanged.
     */
    private var uploadCancelled = false
    /**
     * Files still waiting. They are pushed in list order, so the last path is sent first.
     */
    @JvmField
    var uploadStack = Stack<File>()

    /**
     * Prompt the user to choose the folder to download to
     */
    @JvmStatic
    fun downloadEntries(activity: Activity, baseUrl: String, entries: List<Entry>, listener: DownloadListener) {
        // The listener does the real start. It runs at once when a folder is stored in
        // preferences, or later when the folder picker returns.
        val pathListener: FileCloudUtils.PathSelectedListener = object : FileCloudUtils.PathSelectedListener {
            override fun onPathSelected(folder: String) {
                downloadStack.clear()
                downloadedPaths.clear()
                downloadCancelled = false
                for (e in entries) {
                    // Only entries whose type is not "dir" are queued. If every entry is a folder,
                    // the peek below throws EmptyStackException.
                    if (e.getType() != "dir") {
                        downloadStack.add(e)
                    }
                }
                downloadFolder = folder
                downloadCallback = listener
                downloadBaseUrl = baseUrl
                // The notification is posted before the pop because it takes the top entry's size
                // and the full stack size, and sets downloadCount and downloadedBytes. Example:
                // with three files it shows 1 of 3 and the size of the last file in the list.
                showDownloadProgressNotification(activity, downloadStack.peek().fullsize, downloadStack.size)
                startDownload(activity, baseUrl, downloadStack.pop(), listener)
            }
        }
        // A stored folder skips the picker. A missing key gives "" and also leads to the picker.
        val prefs = activity.getSharedPreferences("Wexfgearq", Context.MODE_PRIVATE)
        val downloadPath = prefs.getString("GLOBAL_DOWNLOADS_FOLDER", "")
        if (!FileUtils.isNullOrEmpty(downloadPath)) {
            pathListener.onPathSelected(downloadPath!!)
        } else {
            FileCloudUtils.showFolderPicker(activity, pathListener)
        }
    }

    /**
     * Begins the download of a single file
     */
    @JvmStatic
    fun downloadEntry(activity: Activity, baseUrl: String, entry: Entry, listener: DownloadListener) {
        val pathListener: FileCloudUtils.PathSelectedListener = object : FileCloudUtils.PathSelectedListener {
            override fun onPathSelected(folder: String) {
                downloadStack.clear()
                downloadedPaths.clear()
                downloadCancelled = false
                // A single entry forms a batch of one, so the notification counts 1 and the
                // finished state follows the first update.
                downloadStack.push(entry)
                downloadFolder = folder
                downloadCallback = listener
                downloadBaseUrl = baseUrl
                showDownloadProgressNotification(activity, downloadStack.peek().fullsize, downloadStack.size)
                startDownload(activity, baseUrl, downloadStack.pop(), listener)
            }
        }
        val prefs = activity.getSharedPreferences("Wexfgearq", Context.MODE_PRIVATE)
        val downloadPath = prefs.getString("GLOBAL_DOWNLOADS_FOLDER", "")
        if (!FileUtils.isNullOrEmpty(downloadPath)) {
            pathListener.onPathSelected(downloadPath!!)
        } else {
            // Show folder picker
            FileCloudUtils.showFolderPicker(activity, pathListener)
        }
    }

    /**
     * Downloads a file to the specified path
     */
    @JvmStatic
    fun startDownload(context: Context, baseUrl: String, entry: Entry, listener: DownloadListener?) {
        // Start download
        currentDownloadEntry = entry
        // The Call is kept so cancel and pause can stop it. This method sends one entry only and
        // does not pop further entries.
        downloadCall = ApiRequests.downloadFile(baseUrl, entry.path, object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                // Responses that arrive after a cancel or pause are dropped, whether Retrofit
                // marked the call canceled or only the flag was set.
                if (!call.isCanceled() && !downloadCancelled) {
                    if (response.isSuccessful) {
                        val destinationFile = File(downloadFolder + "/" + entry.name)
                        // Names that resolve outside the folder, such as "../x", go down the
                        // failure path and are never written.
                        if (!isInsideFolder(File(downloadFolder + "/"), destinationFile)) {
                            onFailure(call, null)
                            return
                        }
                        // The context is held weakly, so the task does not keep it from being
                        // garbage collected.
                        val docConvertTask = DocConvertTask(WeakReference(context), destinationFile, entry.path, listener)
                        docConvertTask.execute(response.body())
                    } else {
                        // Non-2xx responses share the failure path and its notification.
                        onFailure(call, null)
                    }
                }
            }

            // e is null when this is called from onResponse, so the log shows "null" as the
            // message.
            override fun onFailure(call: Call<ResponseBody?>, e: Throwable?) {
                Timber.d("Download file failed for file %s : %s", entry.path, e?.message)
                if (!call.isCanceled() && !downloadCancelled) {
                    showDownloadFailedNotification(context)
                }
            }
        })
    }

    /**
     * Compares canonical paths, which resolve ".", ".." and symbolic links. The trailing separator
     * keeps siblings out: for folder /d/dl and file /d/dl2/a, the prefix "/d/dl/" does not match.
     * Any exception while resolving counts as outside.
     */
    private fun isInsideFolder(folder: File, file: File): Boolean {
        return try {
            val base = folder.canonicalPath
            val prefix = if (base.endsWith(File.separator)) base else base + File.separator
            file.canonicalPath.startsWith(prefix)
        } catch (e: Exception) {
            false
        }
    }

    @JvmStatic
    fun showDownloadFailedNotification(context: Context) {
        // Show a download failed notification
        val cta = Intent(context, NotificationReceiver::class.java)
        // NotificationReceiver tells the actions apart by this action string. FLAG_IMMUTABLE
        // satisfies the mutability flag that recent Android versions require.
        cta.action = "NOTIFICATION_DOWNLOAD_ACTION_TRY_AGAIN"
        val tryAgainPendingIntent =
            PendingIntent.getBroadcast(context, 0, cta, PendingIntent.FLAG_IMMUTABLE)
        val title = context.getString(R.string.notif_download_failed_title)
        val text = context.getString(R.string.notif_failed_text)
        val countString =
            context.resources.getQuantityString(R.plurals.notif_header_nb_files, downloadCount, downloadCount)
        val builder: NotificationCompat.Builder
        builder = NotificationCompat.Builder(context, "fc_default_channel")
            .setSmallIcon(R.drawable.ic_download)
            .setContentTitle(title)
            .setContentText(text)
            .setSubText(countString)
            .setStyle(NotificationCompat.BigTextStyle())
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setOngoing(false)
            .setOnlyAlertOnce(true)
            .setColor(ContextCompat.getColor(context, R.color.holo_blue_light))
            .addAction(R.drawable.ic_refresh, context.getString(R.string.notif_retry), tryAgainPendingIntent)
        // Progress (0, 0, false) removes the bar left by the progress notification that this one
        // replaces under the same id.
        builder.setProgress(0, 0, false)
        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.notify(314159, builder.build())
    }

    @JvmStatic
    val isDownloadCancelled: Boolean
        get() = if (downloadCall == null) {
            false
        } else downloadCall!!.isCanceled

    @JvmStatic
    fun cancelDownload(context: Context) {
        if (downloadCall != null) {
            downloadCall!!.cancel()
        }
        // The flag also covers a response that was already delivered, because onResponse checks it
        // as well as the call.
        downloadCancelled = true

        // Dismiss the notification
        NotificationManagerCompat.from(context).cancel(314159)

        // Delete the already downloaded files
        for (s in downloadedPaths) {
            // Only paths listed in downloadedPaths are deleted. A file that is still being written
            // is not removed here.
            File(s).delete()
        }
        // Clearing the stacks ends the batch, so later updates see no waiting entries.
        downloadStack.clear()
        downloadedPaths.clear()
    }

    @JvmStatic
    fun cancelUpload(context: Context) {
        if (uploadCall != null) {
            uploadCall!!.cancel()
        }
        uploadCancelled = true

        // Dismiss the notification
        NotificationManagerCompat.from(context).cancel(314160)
        // Unlike cancelDownload, no files are deleted.
        uploadStack.clear()
    }

    @JvmStatic
    fun showDownloadPausedNotification(context: Context) {
        // Pausing cancels the call like a cancel but keeps the stacks, so resumeDownload can
        // continue the batch. The flag silences any late callback until resume clears it.
        if (downloadCall != null) {
            downloadCall!!.cancel()
        }
        downloadCancelled = true
        val cta = Intent(context, NotificationReceiver::class.java)
        cta.action = "NOTIFICATION_DOWNLOAD_ACTION_CANCEL"
        val cancelPendingIntent = PendingIntent.getBroadcast(context, 0, cta, PendingIntent.FLAG_IMMUTABLE)
        val resumeCta = Intent(context, NotificationReceiver::class.java)
        resumeCta.action = "NOTIFICATION_DOWNLOAD_ACTION_RESUME"
        // Both broadcasts use request code 0 but different actions, so they stay distinct
        // PendingIntents and do not overwrite each other.
        val resumePendingIntent = PendingIntent.getBroadcast(context, 0, resumeCta, PendingIntent.FLAG_IMMUTABLE)
        val title = context.getString(R.string.notif_download_paused)
        val countString =
            context.resources.getQuantityString(R.plurals.notif_header_nb_files, downloadCount, downloadCount)
        val size: String = FileCloudUtils.formatFileSize(downloadedBytes + currentDownloadEntry.fullsize)
        val builder: NotificationCompat.Builder = NotificationCompat.Builder(context, "fc_default_channel")
                .setSmallIcon(R.drawable.ic_download)
                .setContentTitle(title)
                .setContentText(size)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setOngoing(false)
                .setSubText(countString)
                .setOnlyAlertOnce(true)
                .setColor(ContextCompat.getColor(context, R.color.holo_blue_light))
                .addAction(R.drawable.ic_close, context.getString(R.string.cancel), cancelPendingIntent)
                .addAction(R.drawable.ic_resume, context.getString(R.string.notif_resume), resumePendingIntent)
        // Example: with downloadCount 4 and two entries still stacked, the bar shows 2 of 4.
        val prog: Int = downloadCount - downloadStack.size
        builder.setProgress(downloadCount, prog, false)
        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.notify(314159, builder.build())
    }

    @JvmStatic
    fun showUploadPausedNotification(context: Context) {
        // Only the call is canceled. Its onFailure stays silent because call.isCanceled() is true,
        // and uploadStack is kept for resumeUpload.
        if (uploadCall != null) {
            uploadCall!!.cancel()
        }
        val cta = Intent(context, NotificationReceiver::class.java)
        cta.action = "NOTIFICATION_UPLOAD_ACTION_CANCEL"
        val cancelPendingIntent = PendingIntent.getBroadcast(context, 0, cta, PendingIntent.FLAG_IMMUTABLE)
        val resumeCta = Intent(context, NotificationReceiver::class.java)
        resumeCta.action = "NOTIFICATION_UPLOAD_ACTION_RESUME"
        val resumePendingIntent = PendingIntent.getBroadcast(context, 0, resumeCta, PendingIntent.FLAG_IMMUTABLE)
        val title = context.getString(R.string.notif_upload_paused)
        val countString =
            context.resources.getQuantityString(R.plurals.notif_header_nb_files, uploadCount, uploadCount)
        val builder: NotificationCompat.Builder = NotificationCompat.Builder(context, "fc_default_channel")
            .setSmallIcon(R.drawable.ic_upload)
            .setContentTitle(title)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setOngoing(false)
            .setSubText(countString)
            .setOnlyAlertOnce(true)
            .setColor(ContextCompat.getColor(context, R.color.holo_blue_light))
            .addAction(R.drawable.ic_close, context.getString(R.string.cancel), cancelPendingIntent)
            .addAction(R.drawable.ic_resume, context.getString(R.string.notif_resume), resumePendingIntent)
        // Example: 3 files with 1 still stacked shows 2 of 3.
        val prog: Int = uploadCount - uploadStack.size
        builder.setProgress(uploadCount, prog, false)
        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.notify(314160, builder.build())
    }

    /**
     * Relies on downloadBaseUrl from an earlier start. The forced non-null read throws if no batch
     * was ever started.
     */
    @JvmStatic
    fun resumeDownload(context: Context) {
        // Reset the download cancelled status
        downloadCancelled = false
        // The interrupted entry waits again while the notification is updated, so it shows the
        // batch in progress.
        downloadStack.push(currentDownloadEntry)
        // This update adds the re-pushed entry's size to downloadedBytes before the pop below
        // removes it again.
        updateDownloadNotification(context)
        // The pop returns the entry pushed just above, so the interrupted file restarts from the
        // beginning.
        startDownload(context, downloadBaseUrl!!, downloadStack.pop(), downloadCallback)
    }

    @JvmStatic
    fun resumeUpload(context: Context) {
        // The interrupted file waits again while the notification is updated, so it shows the
        // batch in progress.
        currentUploadFile?.let { uploadStack.push(it) }
        updateUploadNotification(context)
        // The forced non-null reads, or the pop, throw if no upload has been started. That
        // exception, or a FileProvider error, is shown as a generic toast.
        try {
            uploadFile(context, uploadBaseUrl!!, destinationPath!!, uploadStack.pop())
        } catch (e: Exception) {
            val error = context.getString(R.string.generic_error)
            Toast.makeText(context, error, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Starts a batch: the title is always 1 of fileCount, and downloadCount and downloadedBytes
     * are reset here, so this must run before any updateDownloadNotification for the batch.
     */
    @JvmStatic
    fun showDownloadProgressNotification(context: Context, downloadFileSize: Long, fileCount: Int) {
        val cta = Intent(context, NotificationReceiver::class.java)
        cta.action = "NOTIFICATION_DOWNLOAD_ACTION_CANCEL"
        val cancelPendingIntent = PendingIntent.getBroadcast(context, 0, cta, PendingIntent.FLAG_IMMUTABLE)
        val pauseCta = Intent(context, NotificationReceiver::class.java)
        pauseCta.action = "NOTIFICATION_DOWNLOAD_ACTION_PAUSE"
        val pausePendingIntent = PendingIntent.getBroadcast(context, 0, pauseCta, PendingIntent.FLAG_IMMUTABLE)
        val title = context.getString(R.string.notif_downloading, 1, fileCount)
        val countString = context.resources.getQuantityString(R.plurals.notif_header_nb_files, fileCount, fileCount)
        val fileSize = FileCloudUtils.formatFileSize(downloadFileSize)
        val builder: NotificationCompat.Builder = NotificationCompat.Builder(context, "fc_default_channel")
            .setSmallIcon(R.drawable.ic_download)
            .setContentTitle(title)
            .setContentText(fileSize)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setOngoing(false)
            .setSubText(countString)
            .setOnlyAlertOnce(true)
            .setColor(ContextCompat.getColor(context, R.color.holo_blue_light))
            .addAction(R.drawable.ic_close, context.getString(R.string.cancel), cancelPendingIntent)
            .addAction(R.drawable.ic_pause, context.getString(R.string.notif_pause), pausePendingIntent)
        downloadCount = fileCount
        downloadedBytes = downloadFileSize
        builder.setProgress(fileCount, 0, false)
        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.notify(314159, builder.build())
    }

    /**
     * Picks between the in-progress state and the finished state by whether entries are still
     * waiting, and posts under the shared download id.
     */
    @JvmStatic
    fun updateDownloadNotification(context: Context) {
        val countString =
            context.resources.getQuantityString(R.plurals.notif_header_nb_files, downloadCount, downloadCount)
        val builder: NotificationCompat.Builder
        builder = NotificationCompat.Builder(context, "fc_default_channel")
            .setSmallIcon(R.drawable.ic_download)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setOngoing(false)
            .setSubText(countString)
            .setOnlyAlertOnce(true)
            .setColor(ContextCompat.getColor(context, R.color.holo_blue_light))
        // A waiting entry means the batch continues; otherwise the finished state is
        // shown. The size of the entry on top of the stack is added to downloadedBytes. For
        // example, with downloadCount 3 and stack size 2, the title gets 1 and 3, and the progress
        // bar is at 1 of 3.
        if (downloadStack.size > 0) {
            downloadedBytes += downloadStack.peek().fullsize
            val prog: Int = downloadCount - downloadStack.size
            val title = context.getString(R.string.notif_downloading, prog, downloadCount)
            val size: String = FileCloudUtils.formatFileSize(downloadedBytes)
            builder.setContentTitle(title)
            builder.setContentText(size)
            builder.setProgress(downloadCount, prog, false)
            val cta = Intent(context, NotificationReceiver::class.java)
            cta.action = "NOTIFICATION_DOWNLOAD_ACTION_CANCEL"
            val cancelPendingIntent = PendingIntent.getBroadcast(context, 0, cta, PendingIntent.FLAG_IMMUTABLE)
            val pauseCta = Intent(context, NotificationReceiver::class.java)
            pauseCta.action = "NOTIFICATION_DOWNLOAD_ACTION_PAUSE"
            val pausePendingIntent = PendingIntent.getBroadcast(context, 0, pauseCta, PendingIntent.FLAG_IMMUTABLE)
            builder.addAction(R.drawable.ic_close, context.getString(R.string.cancel), cancelPendingIntent)
            builder.addAction(R.drawable.ic_pause, context.getString(R.string.notif_pause), pausePendingIntent)
        } else {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            val uri = FileProvider.getUriForFile(context, context.packageName + ".FileProvider", File(downloadedPaths.peek()))
            intent.setDataAndType(uri, "*/*")
            // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take this intent's
            // data, so the URI of the latest file is used.
            val notificationIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val title = context.resources.getQuantityString(R.plurals.notif_download_finished, downloadCount, downloadCount)
            val text = context.getString(R.string.notif_download_finished_cta)
            val fileSize: String = FileCloudUtils.formatFileSize(downloadedBytes)
            builder.setProgress(0, 0, false)
            builder.setStyle(NotificationCompat.BigTextStyle())
            builder.setContentTitle(title)
            builder.setContentText(text)
            // The subtext changes from the file count to the total byte size.
            builder.setSubText(fileSize)
            builder.setOngoing(false)
            builder.mActions.clear()
            builder.setContentIntent(notificationIntent)
        }
        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.notify(314159, builder.build())
    }

    /**
     * Uploads multiple files to the specified path
     */
    @JvmStatic
    fun uploadFiles(activity: Activity, baseUrl: String, destinationPath: String, filePaths: List<String>) {
        // Any earlier batch is dropped before the new paths are queued.
        uploadStack.clear()
        uploadCancelled = false
        for (path in filePaths) {
            uploadStack.push(File(path))
        }
        this.destinationPath = destinationPath
        uploadBaseUrl = baseUrl
        // With an empty list, the fields are still set, but no notification is posted and nothing
        // is sent.
        if (uploadStack.isEmpty()) {
            return
        }
        showUploadProgressNotification(activity, uploadStack.size)
        // Pop returns the last path in the list, which is sent first.
        val file: File = uploadStack.pop()
        uploadFile(activity, baseUrl, destinationPath, file)
    }

    /**
     * Uploads a single file to the specified path
     */
    @JvmStatic
    fun uploadFile(context: Context, baseUrl: String, destinationPath: String, file: File) {
        // Set before the call so resume and the finished notification know which file was in
        // flight.
        currentUploadFile = file
        // getUriForFile throws IllegalArgumentException for a file outside the provider's
        // configured roots. resumeUpload catches this, but uploadFiles does not.
        uploadCall = ApiRequests.uploadFile(baseUrl, destinationPath, FileProvider.getUriForFile(context, context.packageName + ".FileProvider", file), file, object : Callback<String?> {
            override fun onResponse(call: Call<String?>, response: Response<String?>) {
                if (!call.isCanceled() && !uploadCancelled) {
                    if (response.isSuccessful) {
                        // The notification updates before the next pop. Trace for 3 files: after
                        // the first success 2 remain and it shows 1 of 3, after the second it
                        // shows 2 of 3, and after the third the stack is empty and the finished
                        // state is shown.
                        updateUploadNotification(context)
                        // Files copied into the cache for the upload are removed once sent
                        if (currentUploadFile!!.path.startsWith(context.cacheDir.path)) {
                            currentUploadFile?.delete()
                        }
                        if (call.isCanceled() && !uploadStack.isEmpty()) {
                            currentUploadFile = uploadStack.pop()
                        } else if (!uploadStack.isEmpty()) {
                            // Each success starts the next file from inside the callback, so the
                            // batch runs one file at a time until the stack is empty.
                            uploadFile(context, baseUrl, destinationPath, uploadStack.pop())
                        }
                    } else {
                        onFailure(call, null)
                    }
                }
            }

            override fun onFailure(call: Call<String?>, e: Throwable?) {
                Timber.d("Upload file failed for file %s : %s", file.path, e?.message)
                // A canceled call or a cancelled batch shows no failure notification. The pending
                // stack stays as it is.
                if (!call.isCanceled() && !uploadCancelled) {
                    showUploadFailedNotification(context)
                }
            }
        })
    }

    /**
     * Starts an upload batch: the title is 1 of fileCount, and uploadCount is set here for later
     * updates.
     */
    fun showUploadProgressNotification(context: Context, fileCount: Int) {
        val cta = Intent(context, NotificationReceiver::class.java)
        cta.action = "NOTIFICATION_UPLOAD_ACTION_CANCEL"
        val cancelPendingIntent = PendingIntent.getBroadcast(context, 0, cta, PendingIntent.FLAG_IMMUTABLE)
        val pauseCta = Intent(context, NotificationReceiver::class.java)
        pauseCta.action = "NOTIFICATION_UPLOAD_ACTION_PAUSE"
        val pausePendingIntent = PendingIntent.getBroadcast(context, 0, pauseCta, PendingIntent.FLAG_IMMUTABLE)
        val title = context.getString(R.string.notif_uploading, 1, fileCount)
        val countString = context.resources.getQuantityString(R.plurals.notif_header_nb_files, fileCount, fileCount)
        val builder: NotificationCompat.Builder = NotificationCompat.Builder(context, "fc_default_channel")
            .setSmallIcon(R.drawable.ic_upload)
            .setContentTitle(title)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setOngoing(false)
            .setSubText(countString)
            .setOnlyAlertOnce(true)
            .setColor(ContextCompat.getColor(context, R.color.holo_blue_light))
            .addAction(R.drawable.ic_close, context.getString(R.string.cancel), cancelPendingIntent)
            .addAction(R.drawable.ic_pause, context.getString(R.string.notif_pause), pausePendingIntent)
        uploadCount = fileCount
        builder.setProgress(fileCount, 0, false)
        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.notify(314160, builder.build())
    }

    fun updateUploadNotification(context: Context) {
        val countString =
            context.resources.getQuantityString(R.plurals.notif_header_nb_files, uploadCount, uploadCount)
        val builder: NotificationCompat.Builder
        builder = NotificationCompat.Builder(context, "fc_default_channel")
            .setSmallIcon(R.drawable.ic_upload)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setOngoing(false)
            .setSubText(countString)
            .setOnlyAlertOnce(true)
            .setColor(ContextCompat.getColor(context, R.color.holo_blue_light))
        // Progress is uploadCount minus the files still waiting. Example: uploadCount 5 with 3
        // waiting shows 2 of 5.
        if (uploadStack.size > 0) {
            val prog: Int = uploadCount - uploadStack.size
            val title = context.getString(R.string.notif_uploading, prog, uploadCount)
            builder.setContentTitle(title)
            builder.setProgress(uploadCount, prog, false)
            val cta = Intent(context, NotificationReceiver::class.java)
            cta.action = "NOTIFICATION_UPLOAD_ACTION_CANCEL"
            val cancelPendingIntent = PendingIntent.getBroadcast(context, 0, cta, PendingIntent.FLAG_IMMUTABLE)
            val pauseCta = Intent(context, NotificationReceiver::class.java)
            pauseCta.action = "NOTIFICATION_UPLOAD_ACTION_PAUSE"
            val pausePendingIntent = PendingIntent.getBroadcast(context, 0, pauseCta, PendingIntent.FLAG_IMMUTABLE)
            builder.addAction(R.drawable.ic_close, context.getString(R.string.cancel), cancelPendingIntent)
            builder.addAction(R.drawable.ic_pause, context.getString(R.string.notif_pause), pausePendingIntent)
        } else {
            // The finished text names the last file sent. With more than one file it also passes
            // the count of the others, for example 2 for a batch of 3.
            val title = context.resources.getQuantityString(R.plurals.notif_upload_finished, uploadCount, uploadCount)
            var text: String? = FileUtils.getFileName(currentUploadFile?.path)
            if (uploadCount > 1) {
                text = context.getString(R.string.notif_upload_finished_text, text, uploadCount - 1)
            }
            builder.setProgress(0, 0, false)
            builder.setStyle(NotificationCompat.BigTextStyle())
            builder.setContentTitle(title)
            builder.setContentText(text)
            builder.setOngoing(false)
            builder.mActions.clear()
        }
        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.notify(314160, builder.build())
    }

    /**
     * Posted under the shared upload id, so it replaces the progress notification, and its
     * try-again action goes to NotificationReceiver.
     */
    fun showUploadFailedNotification(context: Context) {
        val cta = Intent(context, NotificationReceiver::class.java)
        cta.action = "NOTIFICATION_UPLOAD_ACTION_TRY_AGAIN"
        val tryAgainPendingIntent =
            PendingIntent.getBroadcast(context, 0, cta, PendingIntent.FLAG_IMMUTABLE)
        val title = context.getString(R.string.upload_failed)
        val text = context.getString(R.string.notif_failed_text)
        val countString =
            context.resources.getQuantityString(R.plurals.notif_header_nb_files, uploadCount, uploadCount)
        val builder: NotificationCompat.Builder = NotificationCompat.Builder(context, "fc_default_channel")
                .setSmallIcon(R.drawable.ic_upload)
                .setContentTitle(title)
                .setContentText(text)
                .setSubText(countString)
                .setStyle(NotificationCompat.BigTextStyle())
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setOngoing(false)
                .setOnlyAlertOnce(true)
                .setColor(ContextCompat.getColor(context, R.color.holo_blue_light))
                .addAction(R.drawable.ic_refresh, context.getString(R.string.notif_retry), tryAgainPendingIntent)
        builder.setProgress(0, 0, false)
        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.notify(314160, builder.build())
    }
}
