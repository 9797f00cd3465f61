/*
 * Handles the reply to a document conversion request. On a successful reply with a body, it builds
 * a file in the activity's external cache directory, named by the "name" entry of fileParams. It
 * then hands the body to a DocConvertTask, which writes the file and reports to a
 * SaveToDiskListener. A failed reply, an empty body, or a name that resolves outside the cache
 * directory goes to onFailure, which dismisses the activity's progress dialog and shows the
 * open-with-failed snackbar.
 */
package com.ixroren.android.activity;

import com.ixroren.android.PropertyMap;
import com.ixroren.android.R;
import com.ixroren.android.task.DocConvertTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import timber.log.Timber;

import okhttp3.ResponseBody;

class DocConvertCallback implements Callback<ResponseBody> {
    final ServerActivity serverActivity;
    final PropertyMap fileParams;

    DocConvertCallback(ServerActivity serverActivity, PropertyMap fileParams) {
        this.serverActivity = serverActivity;
        this.fileParams = fileParams;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        if (response.isSuccessful() && response.body() != null) {
            String cacheDir = String.valueOf(serverActivity.getExternalCacheDir());
            File file = new File(cacheDir + File.separator + fileParams.get("name"));
            // Resolving the path blocks a name such as "../x" from putting the file outside the
            // cache directory; such a reply is handled like a failed call.
            if (!isInsideDir(new File(cacheDir), file)) {
                // A null throwable means nothing is logged, only the dialog and snackbar are
                // handled.
                onFailure(call, null);
                return;
            }
            SaveToDiskListener saveListener = new SaveToDiskListener(this);
            new DocConvertTask(new WeakReference<>(serverActivity), file,
                    fileParams.get("path"), saveListener).execute(response.body());
        } else {
            onFailure(call, null);
        }
    }

    private static boolean isInsideDir(File dir, File file) {
        try {
            // The trailing separator keeps a sibling directory whose name only starts with the
            // cache directory's name, such as "cache2" next to "cache", from passing the prefix
            // test.
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside the directory, so the caller
            // rejects it.
            return false;
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        if (t != null) {
            Timber.d("DocConvert FAILED : %s", t.getMessage());
        }
        serverActivity.progressDialog.dismiss();
        serverActivity.showSnackbar(serverActivity.getString(R.string.failed_open_with), 3);
    }
}
