/*
 * Copies the content behind each URI in a ClipData into the app's cache directory and returns the
 * paths of the copies in item order. Each file is named from the provider's display name or the
 * URI's last segment, gets an extension from the MIME type when it lacks one, and is cut to a bare
 * name inside cacheDir. A virtual document stops the whole import with a snackbar, which needs the
 * context to be an AppCompatActivity; an item that cannot be named or copied is skipped after a
 * toast.
 */
package com.ixroren.android.util

import android.content.ClipData
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.ixroren.android.R
import com.ixroren.android.components.SnackbarHelper
import java.io.File
import java.io.FileOutputStream

class ClipImporter{
    companion object {
        /**
         * Virtual documents have no direct byte stream, so they are detected from the provider's
         * flags column; before API 24 the flag does not exist and nothing counts as virtual.
         */
        private fun isVirtualFile(uri: Uri, context: Context): Boolean {
            if (Build.VERSION.SDK_INT < 24) {
                return false
            }

            if (!DocumentsContract.isDocumentUri(context, uri)) {
                return false
            }

            val cursor = context.contentResolver.query(uri,
                    arrayOf(DocumentsContract.Document.COLUMN_FLAGS), null, null, null)

            // A missing cursor or an empty result gives flags 0, which reads as not virtual.
            val flags: Int = cursor?.use {
                if (cursor.moveToFirst()){
                    cursor.getInt(0)
                }
                else{
                    0
                }
            } ?: 0

            return flags and DocumentsContract.Document.FLAG_VIRTUAL_DOCUMENT != 0
        }

        fun importClipData(context: Context, data:ClipData): List<String>{
            var clipList = ArrayList<String>()
            for (i in 0..data.itemCount-1){
                val item = data.getItemAt(i)
                val uri = item.uri ?: continue

                if (isVirtualFile(uri, context)){
                    SnackbarHelper.make((context as AppCompatActivity).findViewById<View>(android.R.id.content) as ViewGroup, 1,
                            context.getString((R.string.virtual_file_error))).show()
                    // Returns an empty list even when earlier items were already copied.
                    return ArrayList<String>()
                }
                var cursor = context.contentResolver.query(uri, null, null, null, null)
                val column = cursor?.getColumnIndex(OpenableColumns.DISPLAY_NAME) ?: -1
                // Without a row or a display name (or with no provider, as for a file URI) the
                // name is the URI's last segment.
                var fileName = (if (cursor?.moveToFirst() == true && column >= 0) cursor.getString(column) else null)
                    ?: uri.lastPathSegment ?: ""
                cursor?.close()
                // A missing MIME type adds no extension.
                var fileExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.contentResolver.getType(uri)) ?: ""
                // For example, the name photo with image/jpeg becomes photo.jpg, while photo.jpg
                // stays as it is.
                if (fileExtension.isNotEmpty() && !fileName.endsWith(".${fileExtension}")){
                    fileName += ".${fileExtension}"
                }
                var file = File(context.cacheDir, File(fileName).name)
                // File(fileName).name already drops directory parts; this also rejects names such
                // as .. or an empty name, whose canonical parent is not the cache directory.
                if (file.canonicalFile.parentFile != context.cacheDir.canonicalFile) {
                    Toast.makeText(context, R.string.import_error, Toast.LENGTH_LONG).show()
                    continue
                }
                var out = FileOutputStream(file)
                try {
                    var fis = context.contentResolver.openInputStream(uri)
                    fis?.copyTo(out)
                    clipList.add(file.path)
                }
                catch(e: Exception){
                    Toast.makeText(context, R.string.import_error, Toast.LENGTH_LONG).show()
                }

            }
            return clipList
        }
    }
}
