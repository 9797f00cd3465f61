/*
 * Shows one file inside the fragment, using the file type to pick one of three paths: plain text
 * is loaded straight into the WebView, Word, sheet and presentation files go through a bundled
 * HTML viewer, and every other type goes to the PDF view. onCreate reads the entry, type and local
 * path from the arguments, and onCreateView depends on them when it picks a path. For Office
 * files, the viewer page calls back through JavascriptBridge. The bridge gives the page the file
 * as a base64 data URI and passes sheet names or slide counts to the PathListener methods. Those
 * methods wire the two floating buttons to move sheetPage or slidePage and call the page's
 * goToPage.
 */
package com.ixroren.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixroren.android.PropertyMap;
import com.ixroren.android.R;
import com.ixroren.android.activity.ServerActivity;
import com.ixroren.android.listener.PathListener;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import timber.log.Timber;

public class PreviewFragment extends Fragment implements PathListener {
    /**
     * The entry being previewed. Its "name" value becomes the toolbar title, and when showMenu is
     * set its "path" value becomes localPath.
     */
    private PropertyMap fileEntry;
    /**
     * Filesystem path of the file. It is used as the file URL for text, the PDF source, and the
     * input to buildDataUri.
     */
    private String localPath;
    /**
     * Holds either a MIME type or a bare extension such as "docx". onCreateView accepts both
     * forms, and buildDataUri puts the value as it stands into the data URI's media type.
     */
    private String fileType;
    private boolean showMenu;
    /**
     * Zero-based index of the current sheet. The page receives it plus one.
     */
    private int sheetPage = 0;
    /**
     * Zero-based index of the current slide. Unlike sheets, the page receives it unchanged.
     */
    private int slidePage = 0;
    /**
     * The sheet names last reported by the page. The button handlers capture their own copy of the
     * list when they are set.
     */
    private List<String> sheetData;

    @BindView(R.id.fragment_preview_fab_right)
    FloatingActionButton fabRight;
    @BindView(R.id.fragment_preview_fab_left)
    FloatingActionButton fabLeft;
    @BindView(R.id.fragment_preview_title)
    TextView toolbarTitle;
    @BindView(R.id.fragment_preview_close_button)
    ImageView closeButton;
    @BindView(R.id.fragment_preview_webview)
    WebView webView;
    @BindView(R.id.fragment_preview_pdfView)
    PDFView pdfView;
    @BindView(R.id.fragment_preview_loader)
    ProgressBar loader;

    public class JavascriptBridge {
        private Context context;
        private PathListener listener;
        private String contentUri;

        public JavascriptBridge(Context context, PathListener listener, String contentUri) {
            this.context = context;
            this.listener = listener;
            this.contentUri = contentUri;
        }

        @JavascriptInterface
        public String getContentUri() {
            return contentUri;
        }

        @JavascriptInterface
        public void setSheetData(String sheetData) {
            List<String> sheetNames = new ArrayList<>();
            // The page joins sheet names with "@0@", so "Q1@0@Q2" becomes [Q1, Q2]. An empty
            // string still yields one empty name, because String.split returns the whole input
            // when nothing matches.
            sheetNames.addAll(Arrays.asList(sheetData.split("@0@")));
            listener.onPathsChanged(sheetNames);
        }

        @JavascriptInterface
        public void setSlideData(int count) {
            // Passes the slide count on as reported. onItemCountChanged ignores counts of zero or
            // less.
            listener.onItemCountChanged(count);
        }

        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Puts the arguments in a Bundle so they survive the fragment being recreated. localPath is
     * used only when showMenu is false; otherwise the path comes from the entry.
     */
    public static PreviewFragment newInstance(PropertyMap entry, String fileType,
                                              boolean showMenu, @Nullable String localPath) {
        PreviewFragment fragment = new PreviewFragment();
        Bundle args = new Bundle();
        args.putSerializable("DATA_ENTRY_PARAM", entry);
        args.putString("FILE_TYPE_PARAM", fileType);
        args.putBoolean("SHOW_MENU_PARAM", showMenu);
        args.putString("LOCAL_PATH_PARAM", localPath);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Read arguments passed to this fragment
     */
    private void readArguments() {
        Bundle args = getArguments();
        try {
            // Any failure here, such as missing arguments or an entry of another type, is caught
            // and shown as a generic snackbar when the host is ServerActivity. The fields read
            // after the failure point stay at their defaults.
            fileEntry = (PropertyMap) args.getSerializable("DATA_ENTRY_PARAM");
            fileType = args.getString("FILE_TYPE_PARAM");
            showMenu = args.getBoolean("SHOW_MENU_PARAM");
            if (!showMenu) {
                localPath = args.getString("LOCAL_PATH_PARAM");
            } else {
                localPath = fileEntry.get("path");
            }
        } catch (Exception e) {
            if (getActivity() != null && getActivity() instanceof ServerActivity) {
                ((ServerActivity) getActivity()).showSnackbar(getString(R.string.generic_error), Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Shows the next button when there's more than one sheet
     *
     * @param sheetData List of sheets array (Sheets)
     */
    private void showSheetNextButton(List sheetData) {
        // With a single sheet there is nowhere to move, so the next button stays hidden.
        if (sheetData.size() > 1) {
            fabRight.show();
        }
    }

    /**
     * Go to the next page for Sheets
     *
     * @param sheetData List of sheets array (Sheets)
     */
    private void goToNextSheet(List<String> sheetData, View v) {
        fabLeft.show();
        // After moving forward, moving back is always possible, so the back button was shown
        // first.
        sheetPage++;
        // The page uses 1-based sheet numbers. Moving from the first sheet takes sheetPage from 0
        // to 1 and sends goToPage(2).
        webView.evaluateJavascript("javascript:goToPage(" + String.valueOf(sheetPage + 1) + ");", null);
        // With 3 sheets, the second press makes sheetPage 2, which equals size - 1, so the next
        // button hides on the last sheet.
        if (sheetPage == sheetData.size() - 1) {
            fabRight.hide();
        }
    }

    /**
     * Go back to the previous page
     */
    private void goToPreviousSheet(View v) {
        fabRight.show();
        sheetPage--;
        // Going back from sheetPage 1 to 0 sends goToPage(1), and the back button then hides on
        // the first sheet.
        webView.evaluateJavascript("javascript:goToPage(" + String.valueOf(sheetPage + 1) + ");", null);
        if (sheetPage == 0) {
            fabLeft.hide();
        }
    }

    /**
     * Shows the next button when there's page to Slides/Presentations
     *
     * @param itemCount number of pages in Slides/Presentations
     */
    private void showSlideNextButton(int itemCount) {
        if (itemCount > 1) {
            fabRight.show();
        }
    }

    /**
     * Go to the next page for Slides/Presentations
     *
     * @param itemCount number of pages in Slides/Presentations
     */
    private void goToNextSlide(int itemCount, View v) {
        fabLeft.show();
        slidePage++;
        // Slides pass the zero-based index as it is, so moving to the second slide sends
        // goToPage(1).
        webView.evaluateJavascript("javascript:goToPage(" + String.valueOf(slidePage) + ");", null);
        // With itemCount 4, the next button hides after the third press, when slidePage reaches 3.
        if (slidePage == itemCount - 1) {
            fabRight.hide();
        }
    }

    /**
     * Go back to the previous page
     */
    private void goToPreviousSlide(View v) {
        fabRight.show();
        slidePage--;
        // Mirrors goToNextSlide: the index goes down by one and is sent unchanged, and the back
        // button hides at slide 0.
        webView.evaluateJavascript("javascript:goToPage(" + String.valueOf(slidePage) + ");", null);
        if (slidePage == 0) {
            fabLeft.hide();
        }
    }

    /**
     * Removes the preview fragment
     */
    private void goBack(View v) {
        getActivity().onBackPressed();
    }

    /**
     * Shows a PDF document
     */
    private void showPdf() {
        File file = new File(localPath);
        // Each option goes onto the configurator, and nothing renders until load() runs at the
        // end.
        PDFView.Configurator config = pdfView.fromFile(file);
        config.enableSwipe(true);
        config.enableDoubletap(true);
        config.enableAnnotationRendering(true);
        config.enableAntialiasing(true);
        config.spacing(5);
        config.scrollHandle(new DefaultScrollHandle(getActivity()));
        config.load();
    }

    /**
     * Shows a text file
     */
    private void showTextFile() {
        // Text files load directly from their file URL. JavaScript stays at its default (off) and
        // no bridge is added.
        pdfView.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);

        WebSettings webSettings = webView.getSettings();
        // Stops pages loaded from file URLs from reading other files or other origins.
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webView.setWebChromeClient(new WebChromeClient());
        webView.loadUrl("file:///" + localPath);
    }

    /**
     * Shows an Office Document (Word/Sheet/Presentation)
     */
    private void showOfficeDocument() {
        // The WebView stays hidden behind the loader until the viewer page finishes loading.
        pdfView.setVisibility(View.GONE);
        loader.setVisibility(View.VISIBLE);

        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // The viewer page needs JavaScript because it is driven by script and calls the bridge.
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Swaps the loader for the WebView once the page has loaded.
                loader.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                super.onPageFinished(view, url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
        // The data URI is built now, on this thread, so the whole file is read and encoded before
        // the page starts loading. The bridge is registered before loadUrl so that the "Android"
        // object exists when the page loads.
        webView.addJavascriptInterface(new PreviewFragment.JavascriptBridge(getActivity(),
                this, buildDataUri()), "Android"
        );
        // The viewer page ships inside the app's assets.
        webView.loadUrl("file:///android_asset/viewer/index.html");
    }

    /**
     * Generate the data: uri format to instantly preview doc files
     * on the embedded HTML part.
     */
    private String buildDataUri() {
        File file = new File(localPath);
        // Reads the whole file into memory, with its length cast to int. A missing or empty file
        // gives size 0. A read failure is only logged, and the array is then encoded as it stands.
        int size = (int) file.length();
        byte[] bytes = new byte[size];
        try {
            RandomAccessFile f = new RandomAccessFile(file, "r");
            f.readFully(bytes);
        } catch (IOException e) {
            Timber.d("Failed to get data Uri : %s", e.getMessage());
        }
        String encodedFile = "";
        if (size > 0) {
            // A 3-byte file "abc" encodes to "YWJj", so with fileType "docx" the result is
            // "data:docx;base64,YWJj". With size 0 the payload after the comma is empty.
            encodedFile = Base64.encodeToString(bytes, Base64.NO_WRAP);
        }
        return "data:" + fileType + ";base64," + encodedFile;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to run before onCreateView, which branches on fileType.
        readArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preview_layout, container, false);
        // The views have to be bound before any show method touches them.
        ButterKnife.bind(this, view);

        // Accepts either the MIME type or the extension for each format. Any other value falls
        // through to the PDF viewer.
        if (fileType.equals("text/plain") || fileType.equals("txt")) {
            showTextFile();
        } else if (fileType.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet") ||
                fileType.equals("xlsx") ||
                fileType.equals("application/vnd.openxmlformats-officedocument.presentationml.presentation") ||
                fileType.equals("pptx") ||
                fileType.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document") ||
                fileType.equals("docx")) {
            showOfficeDocument();
        } else {
            showPdf();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // Brings back the app bar that onViewCreated hid.
        if (getActivity() instanceof ServerActivity) {
            ((ServerActivity) getActivity()).setAppBarVisible(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hides the host's app bar while the preview is on screen. onDestroyView shows it again.
        if (getActivity() instanceof ServerActivity) {
            ((ServerActivity) getActivity()).setAppBarVisible(false);
        }
        closeButton.setOnClickListener(v -> goBack(v));
        toolbarTitle.setText(fileEntry.get("name"));
    }

    @Override
    public void onItemCountChanged(int itemCount) {
        // The bridge calls this off the main thread, so the button's visibility change is posted
        // to the UI thread. Each call replaces both click handlers, which capture this itemCount.
        if (itemCount > 0) {
            getActivity().runOnUiThread(() -> showSlideNextButton(itemCount));
            fabRight.setOnClickListener(v -> goToNextSlide(itemCount, v));
            fabLeft.setOnClickListener(v -> goToPreviousSlide(v));
        }
    }

    @Override
    public void onPathsChanged(@NonNull List<String> paths) {
        // An empty list wires nothing. Otherwise the handlers capture this list, so a later report
        // replaces them along with the sheet list.
        sheetData = paths;
        if (!paths.isEmpty()) {
            getActivity().runOnUiThread(() -> showSheetNextButton(paths));
            fabRight.setOnClickListener(v -> goToNextSheet(paths, v));
            fabLeft.setOnClickListener(v -> goToPreviousSheet(v));
        }
    }
}
