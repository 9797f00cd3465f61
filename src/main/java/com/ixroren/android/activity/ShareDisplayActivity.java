/*
 * Shows a single shared link: onCreate parses the link into shareUrl, baseUrl, filePath and the
 * public, upload and password flags, then loadContent picks one of three paths. A
 * password-protected share asks for a password, posts it, stores the returned cookies and then
 * continues. A public or upload share goes to a file list fragment. A single-file share fetches
 * file info and then previews the image, downloads a pdf or txt file for display, or shows a
 * details panel. Download callbacks read isOpeningWith and isPublicShare, which the click handlers
 * and parser set, to decide between preview, opening in another app, notifications and error
 * snackbars.
 */
package com.ixroren.android.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ixroren.android.PropertyMap;
import com.ixroren.android.AppState;
import com.ixroren.android.CookieHolder;
import com.ixroren.android.R;
import com.ixroren.android.fragment.FileListViewFragment;
import com.ixroren.android.fragment.PreviewFragment;
import com.ixroren.android.listener.DownloadListener;
import com.ixroren.android.retrofit.model.Entry;
import com.ixroren.android.retrofit.response.FileInfoResponse;
import com.ixroren.android.retrofit.response.GenericCommandResponse;
import com.ixroren.android.util.ApiRequests;
import com.ixroren.android.util.FileCloudUtils;
import com.ixroren.android.util.TransferManager;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.pspdfkit.configuration.activity.PdfActivityConfiguration;
import com.pspdfkit.configuration.settings.SettingsMenuItemType;
import com.pspdfkit.configuration.sharing.ShareFeatures;
import com.pspdfkit.ui.PdfActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.File;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Stack;

import timber.log.Timber;

/**
 * Acts as its own DownloadListener, so every download it starts reports back to onDownloadFinished
 * or onDownloadFailed here.
 */
public class ShareDisplayActivity extends AppCompatActivity implements DownloadListener {
    
    @BindView(R.id.share_display_loader)
    ProgressBar loader;
    @BindView(R.id.share_display_retry)
    Button retryButton;
    @BindView(R.id.share_display_file_preparing)
    TextView preparingLabel;
    @BindView(R.id.share_display_photo_view)
    PhotoView photoView;
    @BindView(R.id.share_display_fragment_container)
    FrameLayout fragmentContainer;

    @BindView(R.id.share_display_password_container)
    TextInputLayout passwordInputContainer;
    @BindView(R.id.share_display_password_input)
    EditText passwordInput;
    @BindView(R.id.share_display_password_button)
    Button passwordOkButton;

    @BindView(R.id.share_display_file_icon)
    ImageView fileIcon;
    @BindView(R.id.share_display_file_name)
    TextView fileName;
    @BindView(R.id.share_display_file_size)
    TextView fileSize;
    @BindView(R.id.share_display_file_download)
    Button downloadButton;
    @BindView(R.id.share_display_file_open_with)
    Button openWithButton;

    @BindView(R.id.share_display_open_with_button)
    ImageView toolbarOpenWithButton;
    @BindView(R.id.share_display_download_button)
    ImageView toolbarDownload;
    @BindView(R.id.share_display_close_button)
    public ImageView toolbarClose;
    @BindView(R.id.share_display_title)
    public TextView toolbarTitle;

    /**
     * Upload queue for gallery results, created on the first successful activity result and then
     * handed to TransferManager.uploadFiles.
     */
    public Stack<String> pendingFiles;

    /**
     * Set only by parseShareUri; verifyPassword later reads its query and fragment again to
     * rebuild the login request.
     */
    private URL shareUrl;
    /**
     * True for both the "public" and "upload" modes. It also makes the toolbar close button do
     * nothing and sends download callbacks to the notification branch.
     */
    private boolean isPublicShare;
    private String baseUrl;
    /**
     * From the fragment for public and upload shares, otherwise from the "path" query parameter;
     * when both appear, whichever comes later in the query wins.
     */
    private String filePath;
    private boolean isPasswordProtected;
    /**
     * Chooses what onDownloadFinished does with a completed file: true hands it to another app,
     * false previews it in place.
     */
    private boolean isOpeningWith;
    /**
     * Filled only after a successful fetchFileInfo; the download and open-with handlers assume it
     * is already set.
     */
    private Entry fileEntry;
    private boolean isUpload;
    /**
     * Set by onUploadSourceChosen before a picker starts, and read when the picker result comes
     * back.
     */
    private String uploadDestination;

    /*************************************************************************/
    //Click handlers

    private void onRetryClick(View v) {
        // Swaps the retry button for the spinner before loadContent runs again, so the user cannot
        // start a second request while one is in flight.
        retryButton.setVisibility(View.GONE);
        loader.setVisibility(View.VISIBLE);

        loadContent();
    }

    private void onPasswordOkClick(View v) {
        submitPassword();
    }

    private void onToolbarCloseClick(View v) {
        // For public shares the close button is ignored, because the file list is the whole
        // screen.
        if (!isPublicShare) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);

            super.onBackPressed();
        }
    }

    /**
     * Marks the download as open-with before starting it, so onDownloadFinished passes the file to
     * another app instead of previewing it.
     */
    private void onToolbarOpenWithClick(View v) {
        Toast.makeText(this,getString(R.string.preparing_msg), Toast.LENGTH_LONG).show();
        isOpeningWith = true;
        FileCloudUtils.downloadFile(this, baseUrl, fileEntry, this);
    }

    private void onToolbarDownloadClick(View v) {
        // Goes through TransferManager, not FileCloudUtils, so this is a real saved download, and
        // isOpeningWith keeps its current value.
        TransferManager.downloadEntry(this, baseUrl, fileEntry, this);
    }

    private void onDownloadButtonClick(View v) {
        TransferManager.downloadEntry(this, baseUrl, fileEntry, this);
    }

    private void onOpenWithButtonClick(View v) {
        // Hides the details panel and shows "preparing" while the file downloads;
        // onDownloadFinished shows the panel again only for types that are neither documents nor
        // images.
        loader.setVisibility(View.VISIBLE);
        preparingLabel.setVisibility(View.VISIBLE);
        setFileViewsVisible(false);
        isOpeningWith = true;
        FileCloudUtils.downloadFile(this, baseUrl, fileEntry, this);
    }

    /**
     * Every editor action, including the enter key, counts as a submit; returning true consumes
     * the event.
     */
    private boolean onPasswordEditorAction(TextView textView, int actionId, KeyEvent event) {
        submitPassword();
        return true;
    }

    /*************************************************************************/
    //Logic

    private void loadContent() {
        // The password check comes first, so a protected public share asks for the password before
        // any list is shown; verifyPassword then resumes with the same public/file branch.
        if (isPasswordProtected) {
            showPasswordPrompt();
        } else {
            if (isPublicShare) {
                showFileList();
            } else {
                fetchFileInfo();
            }
        }
    }

    private void setToolbarListeners() {
        toolbarClose.setOnClickListener(view -> {
            onToolbarCloseClick(view);
        });
        toolbarOpenWithButton.setOnClickListener(view -> {
            onToolbarOpenWithClick(view);
        });
        toolbarDownload.setOnClickListener(view -> {
            onToolbarDownloadClick(view);
        });
    }

    /**
     * Applies one visibility to the five file-details views together, so they always appear or
     * disappear as a group.
     */
    private void setFileViewsVisible(boolean visible) {
        int newVisibility = visible ? View.VISIBLE : View.GONE;
        fileIcon.setVisibility(newVisibility);
        fileName.setVisibility(newVisibility);
        fileSize.setVisibility(newVisibility);
        downloadButton.setVisibility(newVisibility);
        openWithButton.setVisibility(newVisibility);
    }

    private void verifyPassword() {
        // Strips the secure flag from the original query before sending it as the share parameter.
        // Example: "mode=public&secure=1" becomes "mode=public", and "secure=1&mode=x" becomes
        // "&mode=x". Public shares then append "#" and the original fragment.
        String edited = shareUrl.getQuery().replace("&secure=1","");
        edited = edited.replace("secure=1","");
        if (isPublicShare) {
            edited += "#" + shareUrl.getRef();
        }
        ApiRequests.loginProtectedShare(baseUrl, edited, passwordInput.getText().toString(), filePath, new Callback<GenericCommandResponse>() {
            @Override
            public void onResponse(Call<GenericCommandResponse> call, Response<GenericCommandResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // A result of 0 in the command body counts as a wrong password and takes the
                    // same path as a network failure, with a null throwable.
                    if (response.body().getCommand().getResult() == 0) {
                        onFailure(call, null);
                    } else {
                        // Clearing the flag here means a later retry via loadContent skips the
                        // prompt.
                        isPasswordProtected = false;
                        List<String> cookies = response.headers().values("Set-Cookie");
                        for (String cookie : cookies) {
                            // Keeps only the first "name=value" pair of each Set-Cookie header.
                            // Example: "k=a=b; path=/" gives name "k" and value "a=b", because the
                            // value is everything after the first "=".
                            String nameValue = cookie.indexOf(";") < 0 ? cookie : cookie.substring(0, cookie.indexOf(";"));

                            String cookieName = nameValue.split("=")[0];
                            String cookieValue = nameValue.substring(nameValue.indexOf("=") + 1);

                            // Cookies whose value is "deleted" are skipped instead of being
                            // stored.
                            if(cookieValue.equals("deleted")) {
                                continue;
                            }
                            HttpCookie newCookie = new HttpCookie(cookieName, cookieValue);
                            newCookie.setVersion(0);
                            try {
                                // Stores each cookie under baseUrl in the shared CookieHolder
                                // store, so later requests to the same server carry the share
                                // session. A baseUrl that is not a valid URI only logs that cookie
                                // and moves on to the next.
                                CookieHolder.getInstance().cookieManager.getCookieStore().add(new URI(baseUrl), newCookie);
                            } catch (URISyntaxException e) {
                                Timber.d(e.getMessage());
                            }
                        }
                        if (isPublicShare) {
                            showFileList();
                        } else {
                            fetchFileInfo();
                        }
                    }
                } else {
                    Timber.d("LoginProtectedShare FAILED");
                    onFailure(call, null);
                }
            }
            @Override
            public void onFailure(Call<GenericCommandResponse> call, Throwable t) {
                // Both a server rejection and a transport error end here; only a transport error
                // has a throwable to log.
                if (t != null) {
                    Timber.d("LoginProtectedShare FAILED : %s", t.getMessage());
                }
                // Restores the prompt that submitPassword hid, refocuses the field and brings the
                // keyboard back so the user can type again.
                loader.setVisibility(View.GONE);
                passwordInputContainer.setVisibility(View.VISIBLE);
                passwordOkButton.setVisibility(View.VISIBLE);
                passwordInput.clearComposingText();
                passwordInput.requestFocus();
                InputMethodManager imm = (InputMethodManager) ShareDisplayActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                Snackbar
                        .make(ShareDisplayActivity.this.getWindow().findViewById(android.R.id.content), R.string.login_failure, Snackbar.LENGTH_LONG)
                        .setAction("OK", view -> {})
                        .setActionTextColor(Color.RED)
                        .show();
            }
        });
    }

    private void submitPassword() {
        // An empty password never reaches the server; only a snackbar is shown.
        if (passwordInput.getText().length() == 0) {
            Snackbar bar = Snackbar.make(getWindow().findViewById(android.R.id.content), R.string.share_display_empty_password_toast, Snackbar.LENGTH_LONG)
                    .setAction("OK", view -> {})
                    .setActionTextColor(Color.RED);
            bar.show();
        } else {
            InputMethodManager imm = (InputMethodManager) ShareDisplayActivity.this.getSystemService(INPUT_METHOD_SERVICE);
            // Hides the keyboard and prompt and shows the spinner before the request, and the
            // failure callback reverses each of these.
            imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
            loader.setVisibility(View.VISIBLE);
            passwordInputContainer.setVisibility(View.GONE);
            passwordOkButton.setVisibility(View.GONE);
            verifyPassword();
        }
    }

    private void showFileList() {
        // The guard stops a fragment being added after the activity has gone, since this can run
        // from a network callback.
        if (!isFinishing() && !isDestroyed()) {
            loader.setVisibility(View.GONE);
            fragmentContainer.setVisibility(View.VISIBLE);
            FragmentTransaction trn = getSupportFragmentManager().beginTransaction();
            trn.add(fragmentContainer.getId(),
                    FileListViewFragment.newInstance(baseUrl, filePath, isUpload),
                    FileListViewFragment.class.getName());
            // Allowing state loss lets the commit go ahead even when the callback arrives after
            // the state has been saved.
            trn.commitAllowingStateLoss();
        }
    }

    private void showFileDetails() {
        loader.setVisibility(View.GONE);
        setFileViewsVisible(true);
        fileName.setText(fileEntry.getName());
        // Binds the click handlers only when the details are shown, because both handlers need
        // fileEntry, which is set by then.
        fileSize.setText(fileEntry.getSize());

        downloadButton.setOnClickListener(view -> {
            onDownloadButtonClick(view);
        });
        openWithButton.setOnClickListener(view -> {
            onOpenWithButtonClick(view);
        });
    }

    private void showImagePreview() {
        // Asks the server for a slide image of filePath at the width and height given in the
        // query. Uri.encode escapes the path so its slashes and spaces stay inside the name
        // parameter.
        String url = baseUrl + "/core/getfsslideimage?redirect=1&name=" + Uri.encode(filePath) + "&width=3840&height=2160";
        photoView.setVisibility(View.VISIBLE);

        RequestBuilder<Drawable> request = Glide.with(this).load(url);
        request.listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                Snackbar
                        .make(ShareDisplayActivity.this.getWindow().findViewById(android.R.id.content), R.string.share_display_image_download_fail, Snackbar.LENGTH_LONG)
                        .setAction("OK", view -> {})
                        .setActionTextColor(Color.RED)
                        .show();
                // Returning false from both callbacks lets Glide carry on with its normal handling
                // of the target. On failure the spinner stays visible and only the snackbar
                // reports the error.
                return false;
            }
            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                loader.setVisibility(View.GONE);
                return false;
            }
        });
        request.into(photoView);
    }

    private void showPasswordPrompt() {
        loader.setVisibility(View.GONE);
        passwordInputContainer.setVisibility(View.VISIBLE);
        passwordOkButton.setVisibility(View.VISIBLE);

        // Each call adds fresh listeners and shows the keyboard again, so a repeated prompt
        // replaces the earlier handlers.
        passwordInput.requestFocus();
        passwordInput.setOnEditorActionListener((textView, actionId, event) -> {
            return onPasswordEditorAction(textView, actionId, event);
        });

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        passwordOkButton.setOnClickListener(view -> {
            onPasswordOkClick(view);
        });
    }

    private boolean parseShareUri(Uri data) {
        try {
            // The part after the intent URI's scheme, with "#" and the intent fragment added back,
            // is parsed as the share URL. A value that does not parse makes the method return
            // false.
            shareUrl = new URL(data.getSchemeSpecificPart() + "#" + data.getFragment());
        } catch (MalformedURLException e) {
            Timber.d("Malformed share URL");
            return false;
        }

        baseUrl = shareUrl.getProtocol() + "://" + shareUrl.getAuthority();

        AppState.getInstance().remoteUrl = baseUrl;

        String query = shareUrl.getQuery();
        // A link with no query carries no mode or path, so it is rejected.
        if (query == null) return false;
        String params[] = query.split("&");
        for (String param : params) {
            String name = param.split("=")[0];
            // A parameter without "=" gets an empty value, so a bare "secure" does not turn on
            // password protection.
            String value = param.indexOf("=") < 0 ? "" : param.substring(param.indexOf("=") + 1);
            if (name.equals("secure") && value.equals("1")) {
                isPasswordProtected = true;
            }

            if (name.equals("mode")) { //parse the mode param into a bool
                if (value.equals("public")) {
                    isPublicShare = true;
                    // Public mode needs a fragment to hold the path, so a link without "#" is
                    // rejected; the "expl-tabl." text is then removed from that fragment.
                    if (shareUrl.toString().split("#").length < 2) return false;
                    filePath = shareUrl.toString().split("#")[1].replace("expl-tabl.","");
                } else if (value.equals("upload")) {
                    // Upload mode also sets isPublicShare, so it shares the file-list and
                    // notification paths, and isUpload is passed on to the list fragment.
                    isPublicShare = true;
                    isUpload = true;
                    filePath = shareUrl.toString().split("#")[1];
                }
            }
            if (name.equals("path")) {
                filePath = value;
            }
        }
        return true;
    }

    private void fetchFileInfo() {
        ApiRequests.fileInfo(baseUrl, filePath, new Callback<FileInfoResponse>() {
            @Override
            public void onResponse(Call<FileInfoResponse> call, Response<FileInfoResponse> response) {
                // Success needs a 2xx status, a body and an entry; anything else goes to the same
                // failure handling as a network error.
                if (response.isSuccessful() && response.body() != null && response.body().getEntry() != null) {
                    fileEntry = response.body().getEntry();
                    // The path from the link overwrites the entry's own path, so later downloads
                    // use the shared path.
                    fileEntry.setPath(filePath);
                    toolbarTitle.setText(fileEntry.getName());

                    if (fileEntry != null && (FileCloudUtils.isImageExtension(fileEntry.getExt()) || FileCloudUtils.isDocumentType(fileEntry.getExt()))) {
                        toolbarOpenWithButton.setVisibility(View.VISIBLE);
                        toolbarDownload.setVisibility(View.VISIBLE);
                    }

                    // pdf and txt files are downloaded at once with isOpeningWith false, so
                    // onDownloadFinished previews them; other images load by URL and everything
                    // else shows the details panel.
                    if (fileEntry.getExt().equals("pdf") || fileEntry.getExt().equals("txt")) {
                        isOpeningWith = false;
                        FileCloudUtils.downloadFile(ShareDisplayActivity.this, baseUrl, fileEntry, ShareDisplayActivity.this);
                    }
                    else if (FileCloudUtils.isImageExtension(fileEntry.getExt())) {
                        showImagePreview();
                    } else {
                        showFileDetails();
                    }
                } else {
                    onFailure(call, null);
                }
            }
            @Override
            public void onFailure(Call<FileInfoResponse> call, Throwable t) {
                if (t != null) {
                    Timber.d(t.getMessage());
                }
                loader.setVisibility(View.GONE);
                // Failure shows retry, which calls loadContent and so repeats this request.
                retryButton.setVisibility(View.VISIBLE);
                Snackbar.make(getWindow().findViewById(android.R.id.content), R.string.share_display_fileinfo_fail, Snackbar.LENGTH_LONG)
                        .setAction("OK", view -> {})
                        .setActionTextColor(Color.RED)
                        .show();
            }
        });
    }

    public void pickFileForUpload() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        // Request code 59 marks system picker results; onActivityResult treats any code other than
        // 58 as this picker.
        startActivityForResult(Intent.createChooser(intent, getString(R.string.share_display_upload_picker)), 59);
    }

    public void openGalleryPhotos() {
        Intent i = new Intent(this, CustomGalleryActivity.class);
        Bundle options = new Bundle();
        // Mode 1 selects photos and mode 2, in openGalleryVideos, selects videos; both return
        // through request code 58.
        options.putInt("SELECT_MODE", 1);
        options.putBoolean("IS_STARTED_FOR_RESULT", true);
        i.putExtras(options);
        startActivityForResult(i, 58);
    }

    public void openGalleryVideos() {
        Intent i = new Intent(this, CustomGalleryActivity.class);
        Bundle options = new Bundle();
        options.putInt("SELECT_MODE", 2);
        options.putBoolean("IS_STARTED_FOR_RESULT", true);
        i.putExtras(options);
        startActivityForResult(i, 58);
    }

    /**
     * Stores the destination before starting the picker, because onActivityResult needs it later.
     * Options 0, 1 and 2 open photos, videos or the system picker; any other value keeps the
     * destination and opens nothing.
     */
    public void onUploadSourceChosen(int option, String destPath) {
        uploadDestination = destPath;
        switch (option) {
            case 0:
                openGalleryPhotos();
                break;
            case 1:
                openGalleryVideos();
                break;
            case 2:
                pickFileForUpload();
                break;
        }
    }

    /**************************************************************************/
    //Callbacks

    @Override
    public void onDownloadFinished(String path) {
        // Public shares use the download stack: a cancelled transfer stops the chain, and
        // otherwise the next queued entry is started after the paused notification is shown.
        if (isPublicShare) {
            if (TransferManager.isDownloadCancelled()) {
                return;
            }
            TransferManager.showDownloadPausedNotification(ShareDisplayActivity.this);
            if (!TransferManager.downloadStack.isEmpty()) {
                TransferManager.startDownload(this, baseUrl, TransferManager.downloadStack.pop(), this);
            }
        } else if (isOpeningWith){
            // Documents and images keep their toolbar flow, so the details panel comes back only
            // for other types that were opened from it.
            if (!FileCloudUtils.isDocumentType(fileEntry.getExt()) &&
                    !FileCloudUtils.isImageExtension(fileEntry.getExt())) {
                loader.setVisibility(View.GONE);
                preparingLabel.setVisibility(View.GONE);
                setFileViewsVisible(true);
            }

            // Passes the name, the local path of the downloaded file and the extension to openFile
            // as a property map.
            PropertyMap properties = new PropertyMap();
            properties.put("name", fileEntry.getName());
            properties.put("path", path);
            properties.put("ext", fileEntry.getExt());
            FileCloudUtils.openFile(properties, this);
        } else {
            showPreview(path, fileEntry);
        }
    }

    public void showPreview(String path, Entry entry) {
        // Download callbacks can arrive after the activity has gone, so this returns without
        // touching any view.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        loader.setVisibility(View.GONE);
        // Both a MIME-style "application/pdf" and a plain "pdf" extension open in the PDF viewer,
        // with printing, editing and sharing turned off and only scroll, layout and transition
        // settings offered.
        if (entry.getExt().equals("application/pdf") || entry.getExt().equals("pdf")) {
            PdfActivityConfiguration pdfConfig = new PdfActivityConfiguration.Builder(this)
                    .disablePrinting()
                    .disableAnnotationEditing()
                    .disableFormEditing()
                    .disableBookmarkEditing()
                    .disableDocumentEditor()
                    .setEnabledShareFeatures(ShareFeatures.none())
                    .setSettingsMenuItems(
                            EnumSet.of(
                                    SettingsMenuItemType.SCROLL_DIRECTION,
                                    SettingsMenuItemType.PAGE_LAYOUT,
                                    SettingsMenuItemType.PAGE_TRANSITION
                            )
                    )
                    .build();
            PdfActivity.showDocument(this, Uri.fromFile(new File(path)), pdfConfig);
        } else {
            fragmentContainer.setVisibility(View.VISIBLE);
            //convert the Entry into a property map to preview with the preview fragment
            PropertyMap preview = FileCloudUtils.entryToProperties(entry);
            FragmentTransaction trn = getSupportFragmentManager().beginTransaction();
            trn.add(fragmentContainer.getId(), PreviewFragment.newInstance(preview, entry.getExt(), false, path), PreviewFragment.class.getName());
            // Added to the back stack, so back removes the preview and returns to the screen
            // beneath it.
            trn.addToBackStack(null);
            trn.commitAllowingStateLoss();
        }
    }

    @Override
    public void onDownloadFailed(String term) {
        Timber.d("Download file failed for file %s", term);
        // Branch order matters: a public share that is not cancelled gets a notification. A
        // cancelled public transfer reaches the open-with branch only when isOpeningWith is set,
        // and otherwise shows nothing.
        if (isPublicShare && !TransferManager.isDownloadCancelled()) {
            TransferManager.showDownloadFailedNotification(ShareDisplayActivity.this);
        } else if (isOpeningWith) {
            Snackbar
                    .make(getWindow().findViewById(android.R.id.content), R.string.failed_open_with, Snackbar.LENGTH_LONG)
                    .setAction("OK", view -> {})
                    .setActionTextColor(Color.RED)
                    .show();
        } else if (!isPublicShare) {
            loader.setVisibility(View.GONE);
            // Only single-file shares offer retry here, and retry runs loadContent again from the
            // start.
            retryButton.setVisibility(View.VISIBLE);
            Snackbar
                    .make(getWindow().findViewById(android.R.id.content), R.string.download_notcompleted, Snackbar.LENGTH_LONG)
                    .setAction("OK", view -> {})
                    .setActionTextColor(Color.RED)
                    .show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Cancelled pickers are ignored, so a picker result is handled only when the user chose
        // something.
        if (resultCode == RESULT_OK) {
            if (pendingFiles == null) {
                pendingFiles = new Stack<>();
            }

            if (requestCode == 58) {
                // Gallery results are path strings and join pendingFiles, which is passed whole to
                // the upload, so entries left from earlier picks are passed again.
                pendingFiles.addAll(data.getStringArrayListExtra("RESULT_DATA"));
                TransferManager.uploadFiles(this, baseUrl, uploadDestination, pendingFiles);
            } else {
                ArrayList<Uri> uris = new ArrayList<>();
                // A single pick arrives in getData and a multiple pick in ClipData; the chosen
                // URIs are copied to the cache before upload.
                if (data.getData() != null) {
                    uris.add(data.getData());
                } else if (data.getClipData() != null) {
                    for (int i = 0; i < data.getClipData().getItemCount(); ++i) {
                        uris.add(data.getClipData().getItemAt(i).getUri());
                    }
                }

                TransferManager.uploadFiles(this, baseUrl, uploadDestination, FileCloudUtils.copyUrisToCache(uris, this));
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_display_activity_layout);
        // The views must be bound before any listener or loadContent call below, since they all
        // use the bound fields.
        ButterKnife.bind(this);

        retryButton.setOnClickListener(view -> {
            onRetryClick(view);
        });

        Uri data = getIntent().getData();
        if (!parseShareUri(data)) {
            // A link that can't be read stays so: there is nothing to load or retry.
            retryButton.setVisibility(View.VISIBLE);
            retryButton.setEnabled(false);
            loader.setVisibility(View.GONE);
        } else {
            loadContent();
        }
        // Toolbar listeners are attached whether the link parsed or not.
        setToolbarListeners();
    }
}
