/*
 * Runs a single sign-on login in a WebView. It loads the server's SAML SSO page, and after each
 * page load it reads the cookies for that page's URL. Once the login user, seed and hash cookies
 * are all present, it builds an AccountInfo from them, hands it to MainActivity to save and load,
 * and blanks the WebView. onCreate takes the server URL from the arguments and sets the action
 * bar's up button and title, and onCreateView starts loading only when that URL is non-empty.
 */
package com.ixroren.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixroren.android.AccountInfo;
import com.ixroren.android.R;
import com.ixroren.android.activity.MainActivity;
import com.ixroren.android.util.FileUtils;

public class SSOFragment extends Fragment {
    private String serverUrl;

    @BindView(R.id.sso_webview)
    WebView webView;
    @BindView(R.id.sso_loader)
    ProgressBar loader;
    @BindView(R.id.sso_close_button)
    ImageView closeButton;

    /**
     * Builds the account information object from the SSO login cookies
     *
     * @param serverUrl  the server the user logged in to
     * @param ssoCookies SSO specific cookies set by the server after login
     * @return the populated AccountInfo object
     */
    private AccountInfo createSession(String serverUrl, String ssoCookies) {
        // A cookie string such as "a=1; b=2" is split on ";" with the leading spaces kept, then
        // rebuilt with ";" after each part, giving "a=1; b=2;". The user name is the text between
        // the first and second "=" of the login-user cookie. It stays "SSO" when that cookie is
        // absent.
        String[] cookies = ssoCookies.split(";");
        String userName = "SSO";
        StringBuilder builder = new StringBuilder();
        for (String cookie : cookies) {
            if (cookie.contains("tonido-login-user")) {
                userName = cookie.split("=")[1];
            }
            builder.append(cookie);
            builder.append(";");
        }

        // Fixed values mark the account as an SSO account and as the default one.
        AccountInfo accountInfo = new AccountInfo();
        accountInfo.setServer(serverUrl);
        accountInfo.setAccount(userName);
        accountInfo.setSsoCookies(builder.toString());
        accountInfo.setOs("TONIDO_CLOUD");
        accountInfo.setAccountType("SSO");
        accountInfo.setIsDefault("1");
        return accountInfo;
    }

    /**
     * Loads the SSO login page and saves the account once the
     * login cookies have been set.
     */
    private void loadSsoPage(String serverUrl) {
        // The client is set before loadUrl so the first page load is already caught.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                loader.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);

                // Cookies are read for the URL that just finished, so every page reached during
                // the login redirects gets checked.
                String ssoCookies = CookieManager.getInstance().getCookie(url);

                if (!FileUtils.isNullOrEmpty(ssoCookies)) {
                    // All three login cookies must be present. With only some of them, the
                    // fragment keeps waiting for a later page load.
                    if (ssoCookies.contains("tonido-login-user") &&
                            ssoCookies.contains("tonido-login-seed") &&
                            ssoCookies.contains("tonido-login-hash")) {
                        // Skips saving when the fragment has been detached. Otherwise the host is
                        // cast to MainActivity.
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).saveAccountAndLoad(createSession(serverUrl, ssoCookies));
                            // Leaves the login page once the account has been handed over.
                            webView.loadUrl("about:blank");
                        }
                    }
                }
                super.onPageFinished(view, url);
            }
        });
        WebSettings webSettings = webView.getSettings();
        // The SSO login page needs JavaScript to run.
        webSettings.setJavaScriptEnabled(true);
        webView.loadUrl(serverUrl + "/auth/samlsso.php");
        // The loader shows until the first onPageFinished swaps it for the WebView.
        loader.setVisibility(View.VISIBLE);
    }

    /**
     * Closes the SSO screen
     */
    private void goBack(View v) {
        getActivity().onBackPressed();
    }

    public static SSOFragment newInstance(String serverUrl) {
        SSOFragment fragment = new SSOFragment();
        Bundle args = new Bundle();
        args.putString("SERVER_URL_PARAM", serverUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Relies on the arguments set by newInstance.
        serverUrl = getArguments().getString("SERVER_URL_PARAM");
        // The host has to be an AppCompatActivity for the action bar setup.
        AppCompatActivity activity = ((AppCompatActivity) getActivity());
        ActionBar ab = activity.getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.sso_login_title);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sso_layout, container, false);
        ButterKnife.bind(this, view);
        if (!FileUtils.isNullOrEmpty(serverUrl)) {
            loadSsoPage(serverUrl);
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        closeButton.setOnClickListener(v -> goBack(v));
    }
}
