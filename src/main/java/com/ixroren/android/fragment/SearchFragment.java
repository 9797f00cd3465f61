/*
 * Searches files under a path. When the view is created, it fetches previous search terms and
 * shows them as a list that filters as the user types. A search starts from the button, the
 * keyboard's search action, or a tap on an old term. The server is polled: each INPROGRESS reply
 * immediately triggers another request until COMPLETE arrives, and then the results replace the
 * term list. searchId is shared across the polls so completions from another search are ignored,
 * and both completion and errors reset it. Every network callback checks isAdded before touching
 * views.
 */
package com.ixroren.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixroren.android.R;
import com.ixroren.android.activity.ServerActivity;
import com.ixroren.android.adapter.SearchResultAdapter;
import com.ixroren.android.adapter.SearchTermAdapter;
import com.ixroren.android.util.AnalyticsLogger;
import com.ixroren.android.util.ApiRequests;
import com.ixroren.android.util.FileUtils;
import com.ixroren.android.retrofit.model.Entry;
import com.ixroren.android.retrofit.response.DoSearchResponse;
import com.ixroren.android.retrofit.response.SearchTermResponse;

import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class SearchFragment extends Fragment implements TextWatcher, TextView.OnEditorActionListener,
        SearchTermAdapter.OnSearchTermClickListener, SearchResultAdapter.OnSearchResultClickListener {
    /**
     * Folder to search in. It comes from the arguments and is also shown in the field's hint.
     */
    private String path;
    /**
     * The current trimmed term, updated on every edit and on each tap of an old term.
     */
    private String searchTerm;
    /**
     * Id of the search being polled. Empty or null means no id has been recorded yet.
     */
    private String searchId;
    private SearchTermAdapter searchTermAdapter;
    private SearchResultAdapter resultAdapter;

    @BindView(R.id.fragment_search_recycler_view)
    RecyclerView recyclerView;
    @BindView(R.id.fragment_search_button)
    Button searchButton;
    @BindView(R.id.fragment_search_field)
    EditText searchField;
    @BindView(R.id.fragment_search_box)
    ConstraintLayout container;
    @BindView(R.id.fragment_search_toolbar_title)
    TextView toolbarTitle;
    @BindView(R.id.fragment_search_toolbar_refresh)
    ImageView toolbarRefresh;
    @BindView(R.id.fragment_search_toolbar_close)
    ImageView toolbarClose;
    @BindView(R.id.progress_bar)
    ProgressBar progressBar;

    /**
     * User hit the search button , start searching using currently
     * provided term
     */
    private void onSearchClick(View view) {
        startSearch(false);
    }

    /**
     * Trigger search from scratch
     */
    private void onRefreshClick(View view) {
        startSearch(true);
    }

    /**
     * Clicked on the close button in toolbar area
     */
    private void onCloseClick(View view) {
        getActivity().onBackPressed();
    }

    public static SearchFragment newInstance(String path) {
        SearchFragment searchFragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putString("PATH_PARAM", path);
        searchFragment.setArguments(args);
        return searchFragment;
    }

    /**
     * Invoke by the searchFiles request, when it got the response
     */
    private void handleSearchResponse(Response<DoSearchResponse> response) {
        // Callbacks can arrive after the fragment is gone, and views or resources must not be used
        // then.
        if (!isAdded()) return; //User might have left the screen

        if (!response.isSuccessful()) {
            this.showSearchError(null, getString(R.string.search_fail));
        } else {
            DoSearchResponse.Meta meta = response.body().getMeta();
            if (meta == null) {
                this.showSearchError(null, getString(R.string.search_fail));
                return;
            }
            // Any status other than INPROGRESS or COMPLETE matches no case, and nothing changes.
            switch (meta.getStatus()) {
                case "INPROGRESS": {
                    //First time we get the Id , so we can save for verifying later
                    if (FileUtils.isNullOrEmpty(searchId)) {
                        searchId = meta.getId();
                    }
                    //Ask again until the search is complete
                    ApiRequests.doSearch(searchTerm, path, false, new Callback<DoSearchResponse>() {
                        @Override
                        public void onResponse(Call<DoSearchResponse> call, Response<DoSearchResponse> response) {
                            handleSearchResponse(response);
                        }

                        @Override
                        public void onFailure(Call<DoSearchResponse> call, Throwable t) {
                            if (!isAdded()) return; //User might have left the screen
                            showSearchError(t, getString(R.string.search_fail));
                        }
                    });
                    break;
                }
                case "COMPLETE": {
                    //Only show the results of the search we're waiting for
                    if (FileUtils.isNullOrEmpty(searchId) || meta.getId().equals(searchId)) {
                        progressBar.setVisibility(View.GONE);
                        // Cleared so the next search records its own id.
                        searchId = "";
                        //Search done , time to display the list
                        toolbarTitle.setText(getString(R.string.search_results, searchTerm));
                        ((ServerActivity) getActivity()).showSnackbar(FileUtils.formatTimeAgo(getResources(),
                                response.body().getMeta().getCompletedTime()), Toast.LENGTH_SHORT);
                        // The result list replaces the term list in the same RecyclerView.
                        resultAdapter = new SearchResultAdapter(response.body().getEntries(), this);
                        recyclerView.setVisibility(View.VISIBLE);
                        recyclerView.setAdapter(resultAdapter);
                    }
                }
            }
        }
    }

    /**
     * Hides the progress and shows the given error message.
     */
    private void showSearchError(Throwable t, String error) {
        progressBar.setVisibility(View.GONE);
        // The search being polled has ended, so the next search records its own id.
        searchId = "";
        if (t != null) {
            Timber.d(t.getMessage()); //Log the error so that we could debug it later
        }
        ((ServerActivity) getActivity()).showSnackbar(error, 3);
    }

    /**
     * We're invoked by getSearchTerm request , when we retrieved
     * the results from the server.
     */
    private void handleSearchTermsResponse(Response<SearchTermResponse> response) {
        if (!isAdded()) return; //User might have left the screen
        if (!response.isSuccessful()) {
            this.showSearchError(null, getString(R.string.search_term_fail));
        } else {
            // The item animator is set so that filtering the term list animates.
            progressBar.setVisibility(View.GONE);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            searchTermAdapter = new SearchTermAdapter(response.body().getSearchTerms(), this);
            recyclerView.setAdapter(searchTermAdapter);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // The trimmed text feeds both the filter and the next search. Filtering only happens once
        // the terms have loaded.
        searchTerm = editable.toString().trim();
        if (searchTermAdapter != null) {
            searchTermAdapter.getFilter().filter(searchTerm);
        }
    }

    @Override
    public void onTermClick(String term) {
        AnalyticsLogger.logEvent("search_from_previous");
        //User clicked on one of the previous searches , lets start searching with it
        if (FileUtils.isNullOrEmpty(term)) {
            searchTerm = "";
        } else {
            searchTerm = term.trim();
        }
        startSearch(false);
    }

    @Override
    public void onResultClick(Entry entry) {
        ((ServerActivity) getActivity()).handleEntryClick(entry);
    }

    /**
     * Invoked by clicking on any of the old terms on the list or
     * by hitting the search button. So here we're taking care of the
     * actual search workflow.
     *
     * @param isRefresh true when started from the refresh button
     */
    private void startSearch(boolean isRefresh) {
        // With no term, only a toast is shown and the screen is left unchanged.
        if (FileUtils.isNullOrEmpty(searchTerm)) {
            Toast.makeText(getActivity(), getString(R.string.search_term_missing), Toast.LENGTH_SHORT).show();
            return;
        }
        AnalyticsLogger.logEvent("search");
        // Hides the keyboard, then swaps the input widgets for the progress bar and the
        // "searching" title.
        InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(getActivity()).
                getSystemService(Activity.INPUT_METHOD_SERVICE);
        Objects.requireNonNull(imm).hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        recyclerView.setVisibility(View.GONE);
        searchButton.setVisibility(View.GONE);
        searchField.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        toolbarTitle.setVisibility(View.VISIBLE);
        toolbarTitle.setText(getString(R.string.searching));
        // isRefresh is passed through, so the refresh button can ask the server to start over.
        ApiRequests.doSearch(searchTerm, path, isRefresh, new Callback<DoSearchResponse>() {
            @Override
            public void onResponse(Call<DoSearchResponse> call, Response<DoSearchResponse> response) {
                handleSearchResponse(response);
            }

            @Override
            public void onFailure(Call<DoSearchResponse> call, Throwable t) {
                if (!isAdded()) return; //User might have left the screen
                showSearchError(t, getString(R.string.search_fail));
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        path = getArguments().getString("PATH_PARAM");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_layout, container, false);
        ButterKnife.bind(this, view);

        //Retrieve the terms in background
        ApiRequests.searchTerm(new Callback<SearchTermResponse>() {
            @Override
            public void onResponse(Call<SearchTermResponse> call, Response<SearchTermResponse> response) {
                handleSearchTermsResponse(response);
            }

            @Override
            public void onFailure(Call<SearchTermResponse> call, Throwable t) {
                if (!isAdded()) return; //User might have left the screen
                showSearchError(t, getString(R.string.search_term_fail));
            }
        });

        searchButton.setOnClickListener(v -> onSearchClick(v));
        return view;
    }

    @Override
    public void onDestroyView() {
        // Hides the keyboard and restores the app bar, undoing onViewCreated.
        InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(getActivity()).
                getSystemService(Activity.INPUT_METHOD_SERVICE);
        Objects.requireNonNull(imm).hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        ((ServerActivity) getActivity()).setAppBarVisible(true);
        super.onDestroyView();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        //We caught user's search press of the keyboard
        //so we're gonna start the search request
        boolean handled = false;
        // Other editor actions return false, so the default handling still applies to them.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            startSearch(false);
            handled = true;
        }
        return handled;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((ServerActivity) getActivity()).setAppBarVisible(false);
        if (!FileUtils.isNullOrEmpty(path)) {
            searchField.setHint(getString(R.string.search_in, FileUtils.getDisplayName(path)));
        }
        searchField.requestFocus();
        searchField.setOnEditorActionListener(this);
        searchField.addTextChangedListener(this);
        InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(Activity.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard on the focused field as soon as the screen appears.
        Objects.requireNonNull(imm).showSoftInput(searchField, InputMethodManager.SHOW_FORCED);
        toolbarRefresh.setOnClickListener(v -> onRefreshClick(v));
        toolbarClose.setOnClickListener(v -> onCloseClick(v));
    }
}
