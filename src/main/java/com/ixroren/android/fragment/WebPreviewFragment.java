/*
 * Both arguments travel in the fragment's Bundle and are read back when the view is built.
 * onViewCreated hides the ServerActivity app bar, shows the title and starts loading the URL.
 * onDestroyView undoes this, so the bar comes back however the fragment is left.
 */
package com.ixroren.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ixroren.android.R;
import com.ixroren.android.activity.ServerActivity;

/**
 * Shows one URL (such as a server download link of an audio or video file) full screen in a
 * WebView, with the given title and a close button. The activity toolbar stays hidden while this
 * fragment's view exists.
 */
public class WebPreviewFragment extends Fragment {

    /**
     * Kept as a field so onDestroyView can destroy the same WebView that onViewCreated loaded.
     */
    private WebView webView;

    public static WebPreviewFragment newInstance(String url, String title) {
        WebPreviewFragment fragment = new WebPreviewFragment();
        Bundle args = new Bundle();
        args.putString("URL_PARAM", url);
        args.putString("TITLE_PARAM", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web_preview, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() instanceof ServerActivity) {
            ((ServerActivity) getActivity()).setAppBarVisible(false);
        }
        ((TextView) view.findViewById(R.id.web_preview_title)).setText(getArguments().getString("TITLE_PARAM"));
        // Closing goes through the activity's normal Back handling rather than removing the
        // fragment directly.
        view.findViewById(R.id.web_preview_close).setOnClickListener(v -> getActivity().onBackPressed());

        ProgressBar loader = view.findViewById(R.id.web_preview_loader);
        webView = view.findViewById(R.id.web_preview_webview);
        // With a client set, links load inside this WebView. The client hides the spinner when a
        // page finishes, and nothing shows the spinner again for later pages.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView v, String url) {
                loader.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(getArguments().getString("URL_PARAM"));
    }

    @Override
    public void onDestroyView() {
        // Stops any playback along with the view.
        webView.destroy();
        // Only a ServerActivity host gets its bar back, matching the check that hid it.
        if (getActivity() instanceof ServerActivity) {
            ((ServerActivity) getActivity()).setAppBarVisible(true);
        }
        super.onDestroyView();
    }
}
