/*
 * Receives the result of writing a converted document to disk on behalf of DocConvertCallback, and
 * both outcomes dismiss the activity's progress dialog. A failure logs the error and shows the
 * open-with-failed snackbar. A success stores the written path in the callback's fileParams and
 * opens it as a pdf preview.
 */
package com.ixroren.android.activity;

import com.ixroren.android.R;
import com.ixroren.android.listener.DownloadListener;

import timber.log.Timber;

class SaveToDiskListener implements DownloadListener {
    final DocConvertCallback docConvertCallback;

    SaveToDiskListener(DocConvertCallback docConvertCallback) {
        this.docConvertCallback = docConvertCallback;
    }

    @Override
    public void onDownloadFailed(String error) {
        docConvertCallback.serverActivity.progressDialog.dismiss();
        Timber.d("SaveToDisk FAILED after DocConvert: %s", error);
        docConvertCallback.serverActivity.showSnackbar(docConvertCallback.serverActivity.getString(R.string.failed_open_with), 3);
    }

    @Override
    public void onDownloadFinished(String filePath) {
        docConvertCallback.serverActivity.progressDialog.dismiss();
        // This is the callback's own map, so its earlier "path" value is overwritten with the
        // written file's path.
        docConvertCallback.fileParams.put("path", filePath);
        docConvertCallback.serverActivity.openPreview(docConvertCallback.fileParams, "pdf");
    }
}
