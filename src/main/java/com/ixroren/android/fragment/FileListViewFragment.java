/*
 * Shows one folder of a remote file share as a list and lets the user walk into subfolders and
 * open files. A stack of paths drives navigation: onCreate seeds it with the starting path,
 * tapping a folder pushes onto it and the toolbar back control pops it. Every list request fetches
 * the path on top, and the reply comes back through onResponse or onFailure. File taps branch by
 * type into the photo viewer, a view intent for streaming, server-side document conversion, or a
 * plain download that reports through onDownloadFinished and onDownloadFailed. The host activity
 * is cast to ShareDisplayActivity for its toolbar and preview, so it must be one.
 */
package com.ixroren.android.fragment;

import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.ixroren.android.AppState;
import com.ixroren.android.FileMapList;
import com.ixroren.android.PropertyMap;
import com.ixroren.android.R;
import com.ixroren.android.activity.PhotoViewerActivity;
import com.ixroren.android.activity.ShareDisplayActivity;
import com.ixroren.android.adapter.FileRowAdapter;
import com.ixroren.android.listener.FileActionListener;
import com.ixroren.android.listener.DownloadListener;
import com.ixroren.android.util.ApiRequests;
import com.ixroren.android.util.DialogHelper;
import com.ixroren.android.util.FileCloudUtils;
import com.ixroren.android.util.FileUtils;
import com.ixroren.android.util.TransferManager;
import com.ixroren.android.retrofit.model.Entry;
import com.ixroren.android.retrofit.model.GetFileListMeta;
import com.ixroren.android.retrofit.response.GetFileListResponse;
import com.ixroren.android.task.DocConvertTask;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.android.material.snackbar.Snackbar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLConnection;
import java.util.List;
import java.util.Stack;

import timber.log.Timber;

import okhttp3.ResponseBody;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Fragment to display a list of files/folders of directory.
 */
public class FileListViewFragment extends Fragment implements Callback<GetFileListResponse>, FileActionListener,
        DownloadListener {
    @BindView(R.id.fragment_filelist_refresh)
    SwipeRefreshLayout swipeRefreshLayout;

    @BindView(R.id.fragment_filelist_file_actions_menu)
    BottomSheetLayout bottomSheetLayout;

    @BindView(R.id.fragment_filelist_recyclerview)
    RecyclerView recyclerView;

    @BindView(R.id.fragment_filelist_snack_container)
    CoordinatorLayout snackContainer;

    @BindView(R.id.fragment_filelist_folder_actions)
    com.github.clans.fab.FloatingActionMenu floatingActionMenu;

    @BindView(R.id.fragment_filelist_loader)
    ProgressBar loader;

    @BindView(R.id.fragment_filelist_retry)
    Button retryButton;

    @BindView(R.id.fragment_filelist_upload_only_container)
    LinearLayout uploadOnlyContainer;

    @BindView(R.id.fragment_filelist_upload_only_button)
    Button uploadOnlyButton;

    /**
     * Folder history: the bottom element is the starting path from the arguments and the top is
     * the folder on screen. It is only popped while it holds more than one path, so peek never
     * finds it empty once onCreate has run.
     */
    private Stack<String> pathStack;
    private String serverUrl;
    private boolean uploadOnly;
    /**
     * Entries of the last successful listing, handed to the adapter and read by openPhotoViewer,
     * which indexes it by adapter position.
     */
    private List<Entry> entries;
    /**
     * Progress dialog for the file being opened; the download, conversion and streaming callbacks
     * dismiss it.
     */
    private MaterialDialog loadingDialog;
    private FileRowAdapter adapter;
    /**
     * Permissions of the listed folder from the last reply; a value of 1 for download or upload
     * makes the action button appear.
     */
    private GetFileListMeta meta;
    /**
     * Set on every item click and read later by onDownloadFinished and the streaming callback, so
     * they act on the most recently tapped entry.
     */
    private Entry selectedEntry;

    private void closeFabMenu(View v) {
        floatingActionMenu.close(true);
    }

    /**
     * Tied to the menu's toggle: while it is open, a tap on the menu closes it; once closed, the
     * listener is removed and the menu stops taking clicks.
     */
    private void setFabClickEnabled(boolean isEnabled) {
        if (isEnabled) {
            floatingActionMenu.setOnClickListener(v -> closeFabMenu(v));
        } else {
            floatingActionMenu.setOnClickListener(null);
            floatingActionMenu.setClickable(false);
        }
    }

    /**
     * Retry button handler: swaps the button for the spinner and requests the current folder
     * again, with the result arriving in onResponse or onFailure.
     */
    private void retryLoad(View v) {
        retryButton.setVisibility(View.GONE);
        loader.setVisibility(View.VISIBLE);
        ApiRequests.getFileList(serverUrl, pathStack.peek(), FileListViewFragment.this);
    }

    /**
     * Upload-only mode: the dialog gets the starting folder as its target. Committing with state
     * loss lets the dialog be added even after the activity has saved its state.
     */
    private void showUploadOptionsDialog(View v) {
        UploadOptionsDialog dialog = UploadOptionsDialog.newInstance(pathStack.peek());
        getFragmentManager().beginTransaction().add(dialog, null).commitAllowingStateLoss();
    }

    /**
     * Snackbar retry path: re-requests the folder on top of the stack without changing the spinner
     * or list visibility.
     */
    private void loadList(View v) {
        ApiRequests.getFileList(serverUrl, pathStack.peek(), FileListViewFragment.this);
    }

    /**
     * Back handling tries, in order: a single entry on this fragment's manager back stack, a
     * single entry on the activity's back stack, leaving a subfolder, and finally the activity's
     * own back. Only the subfolder case reloads the list. For example, with stack [root, root/a]
     * and empty back stacks, root/a is popped and root is fetched.
     */
    private void onToolbarBack(View v) {
        if (getFragmentManager().getBackStackEntryCount() == 1) {
            getFragmentManager().popBackStackImmediate();
            updateToolbarTitle();
            return;
        } else if (((AppCompatActivity) getActivity()).getSupportFragmentManager().getBackStackEntryCount() == 1) {
            ((AppCompatActivity) getActivity()).getSupportFragmentManager().popBackStackImmediate();
            updateToolbarTitle();
            return;
        } else if (pathStack.size() > 1) {
            pathStack.pop();
            updateToolbarTitle();
        } else {
            getActivity().onBackPressed();
            return;
        }
        // List and action button stay hidden until onResponse shows them again for the parent
        // folder.
        floatingActionMenu.hideMenuButton(true);
        recyclerView.setVisibility(View.GONE);
        loader.setVisibility(View.VISIBLE);
        ApiRequests.getFileList(serverUrl, pathStack.peek(), FileListViewFragment.this);
    }

    /**
     * Create a new instance of the fragment
     */
    public static FileListViewFragment newInstance(String serverUrl,String path, boolean uploadOnly) {
        // The three keys written here are the ones onCreate reads without a null check, so the
        // fragment has to be created through this method.
        FileListViewFragment fileListFragment = new FileListViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("SERVER_URL_PARAM", serverUrl);
        bundle.putString("PATH_PARAM", path);
        bundle.putBoolean("IS_UPLOAD_ONLY_PARAM", uploadOnly);
        fileListFragment.setArguments(bundle);

        return fileListFragment;
    }

    /**
     * Asks the server to convert a document and, on success, hands the body to DocConvertTask,
     * which stores it in the external cache under the entry's name and reports through a local
     * listener. That listener points the entry at the converted file and sets its extension to pdf
     * before passing it to the activity's preview. An unsuccessful or empty reply, or a name that
     * would land outside the cache folder, ends in the same failure snackbar.
     */
    private void convertAndOpen(final Entry entry) {
        // A dialog left from an earlier open is reused instead of being created again.
        if (loadingDialog == null) {
            loadingDialog = DialogHelper.Companion.showFileLoadingDialog(getContext(), entry.getName());
        }

        loadingDialog.show();
        ApiRequests.docConvert(entry.getPath(), new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    onFailure(call, null);
                    return;
                }

                String cacheDir = String.valueOf(getActivity().getExternalCacheDir());
                File docPath = new File(cacheDir + File.separator + entry.getName());
                // Rejects entry names that resolve outside the cache folder, for example ones
                // containing '..' parts.
                if (!isInsideDirectory(new File(cacheDir), docPath)) {
                    onFailure(call, null);
                    return;
                }
                DownloadListener convertListener = new DownloadListener() {
                    @Override
                    public void onDownloadFinished(String convertedPath) {
                        loadingDialog.dismiss();
                        // the path of the downloaded doc is different(doc converted to pdf)
                        entry.setPath(convertedPath);
                        entry.setExt("pdf");
                        ((ShareDisplayActivity) getActivity()).showPreview(convertedPath, entry);
                    }

                    @Override
                    public void onDownloadFailed(String err) {
                        loadingDialog.dismiss();
                        Timber.d("SaveToDisk FAILED after DocConvert: %s", err);
                        Snackbar snackbar = Snackbar.make(snackContainer, R.string.failed_open_with, Snackbar.LENGTH_LONG);
                        snackbar.setAction(getString(R.string.ok), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });
                        snackbar.setActionTextColor(Color.RED);
                        snackbar.show();
                    }
                };

                // The task holds the activity only through a weak reference, so the activity can
                // still be collected while the conversion runs.
                new DocConvertTask(new WeakReference<>(getActivity()), docPath, entry.getPath(), convertListener).execute(response.body());
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (t != null) {
                    Timber.d("DocConvert FAILED : %s", t.getMessage());
                }
                loadingDialog.dismiss();
                Snackbar snackbar = Snackbar.make(snackContainer, R.string.failed_open_with, Snackbar.LENGTH_LONG);
                snackbar.setAction(getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                snackbar.setActionTextColor(Color.RED);
                snackbar.show();
            }
        });
    }

    /**
     * Compares canonical paths, which resolve '..' and symbolic links, and appends a separator to
     * the base so a sibling sharing its prefix does not match. With base /cache, /cache/a.doc is
     * inside while /cache2/a.doc and /cache/../a.doc are not. An IOException while resolving
     * counts as outside.
     */
    private static boolean isInsideDirectory(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Gives the adapter the current entries and replays the slide-in layout animation over the new
     * rows.
     */
    private void animateAdapterRefresh() {
        LayoutAnimationController animation = AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_animation_slide_in);
        adapter.setEntries(entries);
        adapter.notifyDataSetChanged();
        recyclerView.setLayoutAnimation(animation);
        recyclerView.scheduleLayoutAnimation();
    }

    /**
     * Builds the photo list from image entries only and turns the tapped adapter position into an
     * index in that list by subtracting the non-image entries before it. For entries [folder,
     * image, text, image] and position 3, two are skipped, so startindex is 1, the second image.
     * The list travels to the viewer through AppState rather than the intent.
     */
    private void openPhotoViewer(int position, View view) {
        final FileMapList filteredEntries = new FileMapList();
        int skippedEntries = 0;

        for (int i = 0; i < entries.size(); i++) {
            final Entry entry = entries.get(i);

            if (FileCloudUtils.isImageExtension(entry.getExt())) {
                filteredEntries.add(FileCloudUtils.entryToProperties(entry));
            } else {
                if (i < position) {
                    skippedEntries++;
                }
            }
        }
        AppState.getInstance().fileItems = filteredEntries;
        AppState.getInstance().isPaused = true;

        Intent next;
        next = new Intent(getActivity(), PhotoViewerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("startindex", position - skippedEntries);

        // view is the tapped row's thumbnail, cast to ImageView; it may be null, which disables
        // the animation.
        Drawable drawable = null;
        if (view != null) {
            drawable = ((ImageView) view).getDrawable();
        }

        // animate only when a bitmap of the thumbnail can be passed on
        boolean animate = false;
        // Only GIF and bitmap drawables yield a bitmap, the GIF contributing its first frame. The
        // bitmap is sent as PNG bytes under photosbytes; a null bitmap turns the animation off
        // again.
        if (view != null && (drawable instanceof GifDrawable || drawable instanceof BitmapDrawable)) {
            animate = true;
            Bitmap bitmap = null;
            if (drawable instanceof GifDrawable) {
                bitmap = ((GifDrawable) drawable).getFirstFrame();
            } else {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            }

            if (bitmap != null) {
                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bs);
                bundle.putByteArray("photosbytes", bs.toByteArray());
            } else {
                animate = false;
            }

        }
        next.putExtras(bundle);
        if (animate) {
            Bundle options = ActivityOptions.makeSceneTransitionAnimation(getActivity(), view, view.getTransitionName()).toBundle();
            // When getBundleSize reports 1000000 or more for the transition options, the viewer
            // opens without the shared-element animation.
            if (FileCloudUtils.getBundleSize(options) >= 1000000) {
                // intent barrier exceeded
                startActivity(next);
            } else {
                startActivity(next, options);
            }
        } else {
            startActivity(next);
        }
    }

    /**
     * A reply that failed, has no body or lacks meta goes to onFailure. Otherwise it stops both
     * progress indicators, stores entries and meta, reveals the action button when meta allows
     * download or upload, and shows the list with its animation.
     */
    @Override
    public void onResponse(Call<GetFileListResponse> call, Response<GetFileListResponse> response) {

        if (!response.isSuccessful() || response.body() == null || response.body().getMeta() == null) {
            onFailure(call, null);
            return;
        }

        loader.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);

        entries = response.body().getEntries();
        meta = response.body().getMeta();

        if (meta.getDownloadEnabled() == 1 || meta.getUploadEnabled() == 1) {
            floatingActionMenu.showMenuButton(true);
        }

        recyclerView.setVisibility(View.VISIBLE);
        animateAdapterRefresh();

        adapter.setEntries(entries);
        adapter.notifyDataSetChanged();
    }

    /**
     * Counterpart of onDownloadFinished for the plain download started in onItemClicked: closes
     * the dialog and shows the failure notification.
     */
    @Override
    public void onDownloadFailed(final String path) {
        loadingDialog.dismiss();
        Timber.d("Download file failed for file %s", path);
        TransferManager.showDownloadFailedNotification(getActivity());
    }

    /**
     * Pull-to-refresh handler; reloads the folder on top of the stack, hiding the list and action
     * button until the reply.
     */
    public void refreshList() {
        recyclerView.setVisibility(View.GONE);
        loader.setVisibility(View.VISIBLE);
        floatingActionMenu.hideMenuButton(true);
        ApiRequests.getFileList(serverUrl, pathStack.peek(), FileListViewFragment.this);
    }

    /**
     * Shows the current folder's display name, or the app name while only the starting path is on
     * the stack.
     */
    public void updateToolbarTitle() {
        if (pathStack.size() > 1) {
            ((ShareDisplayActivity) getActivity()).toolbarTitle.setText(FileUtils.getDisplayName(pathStack.peek()));
        } else {
            ((ShareDisplayActivity) getActivity()).toolbarTitle.setText(getString(R.string.app_name));

        }
    }

    /**
     * Reached for network errors and, with a null throwable, for bad replies passed on by
     * onResponse. The list is left as it was; the retry button and the snackbar action both
     * request the folder again.
     */
    @Override
    public void onFailure(Call<GetFileListResponse> call, Throwable t) {
        if (t != null) {
            Timber.d("GetFileList FAILED : %s", t.getMessage());
        }

        loader.setVisibility(View.GONE);
        retryButton.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setRefreshing(false);
        Snackbar snackbar = Snackbar.make(snackContainer, R.string.failed_contacting_server, Snackbar.LENGTH_LONG);
        snackbar.setAction(getString(R.string.retry), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadList(v);
            }
        });
        snackbar.setActionTextColor(Color.RED);
        snackbar.show();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The starting path becomes the bottom of the stack, which navigation never pops.
        Bundle bundle = getArguments();
        serverUrl = bundle.getString("SERVER_URL_PARAM");
        uploadOnly = bundle.getBoolean("IS_UPLOAD_ONLY_PARAM");
        String path = bundle.getString("PATH_PARAM");
        pathStack = new Stack<>();
        pathStack.push(path);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_filelist, null);
        // Must run before the setup below, since every annotated view field is null until binding.
        ButterKnife.bind(this, rootView);

        swipeRefreshLayout.setColorSchemeResources(R.color.holo_blue_light);
        swipeRefreshLayout.setOnRefreshListener(FileListViewFragment.this::refreshList);

        // The action button stays hidden, without animation, until onResponse learns the folder's
        // permissions.
        floatingActionMenu.hideMenuButton(false);
        floatingActionMenu.setOnMenuToggleListener(isEnabled -> setFabClickEnabled(isEnabled));

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        DividerItemDecoration itemDecorator = new DividerItemDecoration(recyclerView.getContext(),
                DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecorator);

        // Receives this fragment, which implements the item callbacks below; entries are supplied
        // later by onResponse through setEntries.
        adapter = new FileRowAdapter(serverUrl,null, this);
        recyclerView.setAdapter(adapter);
        retryButton.setOnClickListener(v -> retryLoad(v));

        // Upload-only shares never fetch a listing and only offer the upload button.
        if (uploadOnly) {
            loader.setVisibility(View.GONE);
            uploadOnlyContainer.setVisibility(View.VISIBLE);
            uploadOnlyButton.setOnClickListener(v -> showUploadOptionsDialog(v));
        } else {
            ApiRequests.getFileList(serverUrl, pathStack.peek(), FileListViewFragment.this);
        }
        return rootView;
    }

    /**
     * Routes the host's toolbar close control to onToolbarBack and resets the title; the host must
     * be a ShareDisplayActivity.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((ShareDisplayActivity) getActivity()).toolbarClose.setOnClickListener(v->onToolbarBack(v));
        ((ShareDisplayActivity) getActivity()).toolbarTitle.setText(R.string.app_name);
    }

    /**
     * Documents go to the activity's preview with the file name as title; any other type is handed
     * to FileCloudUtils.openFile as a name, path and extension map, where path is the downloaded
     * location.
     */
    @Override
    public void onDownloadFinished(String path) {
        loadingDialog.dismiss();
        if (FileCloudUtils.isDocumentType(selectedEntry.getExt())) {
            ((ShareDisplayActivity) getActivity()).toolbarTitle.setText(selectedEntry.getName());
            ((ShareDisplayActivity) getActivity()).showPreview(path, selectedEntry);
            return;
        }
        final PropertyMap file = new PropertyMap();
        file.put("name", selectedEntry.getName());
        file.put("path", path);
        file.put("ext", selectedEntry.getExt());

        FileCloudUtils.openFile(file, getActivity());
    }

    /**
     * Dispatches by entry kind, checked in order: folders of type dir are pushed and listed,
     * images open the photo viewer, video and audio are streamed, documents whose candownload is
     * "0" are converted for preview, and all else is downloaded.
     */
    @Override
    public void onItemClicked(Entry entry, int position, @Nullable View imageView) {
        selectedEntry = entry;
        if (entry.getType().equals("dir")) {
            pathStack.push(entry.getPath());
            ((ShareDisplayActivity) getActivity()).toolbarTitle.setText(FileUtils.getDisplayName(pathStack.peek()));
            recyclerView.setVisibility(View.GONE);
            loader.setVisibility(View.VISIBLE);
            floatingActionMenu.hideMenuButton(true);
            ApiRequests.getFileList(serverUrl, pathStack.peek(), FileListViewFragment.this);
        } else if (FileCloudUtils.isImageExtension(entry.getExt())) {
            openPhotoViewer(position, imageView);
        } else if (FileCloudUtils.isVideoExtension(selectedEntry.getExt()) ||
                FileCloudUtils.isAudioExtension(selectedEntry.getExt())) {
            loadingDialog = DialogHelper.Companion.showFileLoadingDialog(getContext(), selectedEntry.getName());
            // Streaming needs a string from the server, which is appended to the download URL as
            // an extra query part after an ampersand. The type guessed from the file name is null
            // for unknown extensions, and the intent then carries only the URL.
            ApiRequests.getAuthUrl(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if (!response.isSuccessful() || response.body() == null) {
                        onFailure(call, null);
                        return;
                    }
                    loadingDialog.dismiss();
                    String cookie = response.body().toString();
                    cookie = "&" + cookie;

                    String downloadUrl = serverUrl + "/core/downloadfile?redirect=1" +
                            "&filepath=" + Uri.encode(selectedEntry.getPath()) + "&filename="
                            + Uri.encode(selectedEntry.getName())
                            + cookie;
                    String type = URLConnection.guessContentTypeFromName(selectedEntry.getName());
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(downloadUrl), type);
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Snackbar snackbar = Snackbar.make(snackContainer, getString(R.string.action_view_failed), Snackbar.LENGTH_LONG);
                        snackbar.setAction("OK", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        });
                        snackbar.setActionTextColor(Color.RED);
                        snackbar.show();
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    if (t != null) {
                        Timber.d(t.getMessage());
                    }
                    loadingDialog.dismiss();
                    Snackbar snackbar = Snackbar.make(snackContainer, getString(R.string.failed_open_with), Snackbar.LENGTH_LONG);
                    snackbar.setAction("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                    snackbar.setActionTextColor(Color.RED);
                    snackbar.show();
                }
            });
        } else if (FileCloudUtils.isDocumentType(selectedEntry.getExt()) && selectedEntry.getCandownload().compareTo("0") == 0) {
            // Doc preview
            convertAndOpen(selectedEntry);
        } else {
            // Every other file type is downloaded first. The result comes back through
            // onDownloadFinished or onDownloadFailed.
            loadingDialog = DialogHelper.Companion.showFileLoadingDialog(getContext(), selectedEntry.getName());
            FileCloudUtils.downloadFile(getActivity(), serverUrl, entry, this);
        }
    }

    @Override
    public void onActionsClicked(Entry entry) {

    }
}
