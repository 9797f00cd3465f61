/*
 * Shows the comments for one file or directory entry and lets the user add and delete them. The
 * entry travels through the arguments bundle from newInstance to onCreate, and its "path" value is
 * used in every server request. onCreateView binds the views and starts the list request, which
 * the fragment itself answers through onResponse and onFailure. A successful list response creates
 * the adapter, and the add and delete callbacks then edit adapter.comments in place and refresh
 * it, so they need that first load to have succeeded.
 */
package com.ixroren.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixroren.android.PropertyMap;
import com.ixroren.android.R;
import com.ixroren.android.activity.ServerActivity;
import com.ixroren.android.adapter.CommentAdapter;
import com.ixroren.android.components.SnackbarHelper;
import com.ixroren.android.retrofit.model.Comment;
import com.ixroren.android.retrofit.response.CommentsResponse;
import com.ixroren.android.retrofit.response.GenericCommandResponse;
import com.ixroren.android.util.AnalyticsLogger;
import com.ixroren.android.util.ApiRequests;
import com.ixroren.android.util.DialogHelper;
import com.ixroren.android.util.FileUtils;

import timber.log.Timber;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import kotlin.Unit;

/**
 * Acts as the callback for the initial comment-list request and as the listener for per-comment
 * actions raised by CommentAdapter.
 */
public class CommentsFragment extends Fragment implements Callback<CommentsResponse>, CommentAdapter.OnCommentActionListener {

    /**
     * These view fields are filled by ButterKnife.bind in onCreateView and are null before that
     * call.
     */
    @BindView(R.id.comments_layout_progress_bar)
    ProgressBar progressBar;
    @BindView(R.id.comments_layout_add_progress_bar)
    ProgressBar addProgressBar;
    @BindView(R.id.comments_layout_recycler_view)
    RecyclerView recyclerView;
    @BindView(R.id.comments_layout_add_comment_separator)
    View separator;
    @BindView(R.id.comments_layout_add_comment_input)
    EditText commentInput;
    @BindView(R.id.comments_layout_add_comment_button)
    Button addCommentButton;

    /**
     * Property map for the shown item; this class reads its "path" and "type" keys.
     */
    private PropertyMap entry;
    /**
     * Stays null until a successful list response arrives.
     */
    private CommentAdapter adapter;

    /**
     * Puts the entry in the fragment arguments rather than a field, so Android restores it when
     * the fragment is recreated.
     */
    public static CommentsFragment newInstance(PropertyMap entry) {
        CommentsFragment commentsFragment = new CommentsFragment();

        Bundle args = new Bundle();
        args.putSerializable("DATA_ENTRY_PARAM", entry);
        commentsFragment.setArguments(args);

        return commentsFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before onCreateView, so entry is set before the request made there.
        loadEntryFromArguments();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_comments_layout, container, false);

        ButterKnife.bind(this, view);

        // The list is requested again each time the view is created, and the result arrives in
        // onResponse or onFailure below.
        ApiRequests.getCommentsForItem(entry.get("path"), this);

        addCommentButton.setOnClickListener(this::onAddCommentClicked);

        return view;
    }

    private void loadEntryFromArguments() {
        Bundle args = getArguments();
        // The key must match the one written in newInstance. A fragment built without newInstance
        // has no arguments, and this line then throws.
        entry = (PropertyMap) args.getSerializable("DATA_ENTRY_PARAM");
    }

    /**
     * Passing true hides the spinner and shows the list, separator, input and button. Passing
     * false does the reverse.
     */
    private void setLoaded(boolean loaded) {
        progressBar.setVisibility(loaded ? View.GONE : View.VISIBLE);

        int visibility = loaded ? View.VISIBLE : View.GONE;
        recyclerView.setVisibility(visibility);
        separator.setVisibility(visibility);
        commentInput.setVisibility(visibility);
        addCommentButton.setVisibility(visibility);
    }

    @Override
    public void onResponse(Call<CommentsResponse> call, Response<CommentsResponse> response) {
        // An HTTP error status takes the same path as a network failure, with a null throwable.
        if (!response.isSuccessful()) {
            this.onFailure(call, null);
            return;
        }

        setLoaded(true);

        // Expects a non-null body here. Each successful response replaces any earlier adapter.
        adapter = new CommentAdapter(response.body().getComments(), this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onFailure(Call<CommentsResponse> call, Throwable t) {
        if (!isAdded()) return; // The user may have left the screen
        // setLoaded is not called here, so the list and input keep whatever visibility they had,
        // and the spinner is simply removed.
        progressBar.setVisibility(View.GONE);

        if (t != null) {
            Timber.d(t.getMessage());
        }

        String displayName = FileUtils.getDisplayName(entry.get("path"));

        SnackbarHelper
                .make((ViewGroup) getActivity().findViewById(android.R.id.content), 3, getString(R.string.comments_fail, displayName))
                .show();
    }

    @Override
    public void onCommentAction(Comment comment, int position) {
        // The delete request runs only if the user confirms the dialog. The lambda returns Unit
        // because it comes from deleteComment.
        DialogHelper.Companion.showCommentDeleteConfirmDialog(getContext(), () -> confirmDeleteComment(position, comment)).show();
    }

    private void onAddCommentClicked(View view) {
        addComment();
    }

    private void addComment() {
        String text = commentInput.getText().toString();

        // Only a completely empty string is rejected; text made only of spaces is still sent.
        if (text.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.comments_add_no_input), Toast.LENGTH_SHORT).show();
            return;
        }

        AnalyticsLogger.logEvent("add_comment");

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);

        // Compares "type" to "dir" case-insensitively. Directories send their parent path and
        // files send their parent directory, along with "1" or "0" as the directory flag.
        boolean isDir = this.entry.get("type").equalsIgnoreCase("dir");
        String currentDir = isDir ? FileUtils.getParentPath(entry.get("path")) : FileUtils.getParentDirectory(entry.get("path"));

        // Replaces the button with a spinner, so a second comment cannot be sent while this one is
        // pending.
        addProgressBar.setVisibility(View.VISIBLE);
        addCommentButton.setVisibility(View.GONE);

        ApiRequests.addCommentForItem(entry.get("path"), currentDir, isDir ? "1" : "0", text, new Callback<CommentsResponse>() {
            @Override
            public void onResponse(Call<CommentsResponse> call, Response<CommentsResponse> response) {
                if (!response.isSuccessful()) {
                    // Inside the anonymous class this calls the callback's own onFailure, not the
                    // fragment's.
                    this.onFailure(call, null);
                    return;
                }

                // The input is cleared on success as well as on failure.
                commentInput.clearFocus();
                commentInput.setText("");
                addProgressBar.setVisibility(View.GONE);
                addCommentButton.setVisibility(View.VISIBLE);

                // With a null body the controls are reset but no comment is added.
                if (response.body() == null) {
                    return;
                }

                if (response.body().getComments() == null) {
                    this.onFailure(call, null);
                    return;
                }

                // Treats the first comment in the response as the new one and appends it to the
                // end of the list. It also clears the adapter's empty flag.
                Comment newComment = response.body().getComments().get(0);
                adapter.comments.add(newComment);
                adapter.empty = false;
                adapter.notifyDataSetChanged();

                // Scrolls to the last position; with 5 items, that is index 4.
                recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
            }

            @Override
            public void onFailure(Call<CommentsResponse> call, Throwable t) {
                if (!isAdded()) return; // The user may have left the screen
                if (t != null) {
                    Timber.d(t.getMessage());
                }

                commentInput.clearFocus();
                commentInput.setText("");

                addProgressBar.setVisibility(View.GONE);
                addCommentButton.setVisibility(View.VISIBLE);

                SnackbarHelper
                        .make((ViewGroup) getActivity().findViewById(android.R.id.content), 3, getString(R.string.comments_add_fail))
                        .show();
            }
        });
    }

    /**
     * Returns Unit so it can serve as the body of the Kotlin confirm callback.
     */
    private Unit confirmDeleteComment(int position, Comment comment) {
        return deleteComment(position, comment.getId());
    }

    /**
     * position is the index captured when the action was raised, and it is used once the server
     * confirms the delete.
     */
    private Unit deleteComment(int position, String id) {
        AnalyticsLogger.logEvent("delete_comment");
        addProgressBar.setVisibility(View.VISIBLE);
        addCommentButton.setVisibility(View.GONE);

        ApiRequests.removeCommentForItem(entry.get("path"), id, new Callback<GenericCommandResponse>() {
            @Override
            public void onResponse(Call<GenericCommandResponse> call, Response<GenericCommandResponse> response) {
                if (!response.isSuccessful()) {
                    // As in addComment, this calls the anonymous callback's onFailure.
                    this.onFailure(call, null);
                    return;
                }

                addProgressBar.setVisibility(View.GONE);
                addCommentButton.setVisibility(View.VISIBLE);

                if (response.body() == null) {
                    return;
                }

                // Removes by index, not by id. For example, a list of size 1 with position 0
                // becomes size 0, which sets the empty flag.
                adapter.comments.remove(position);
                if (adapter.comments.size() == 0) {
                    adapter.empty = true;
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<GenericCommandResponse> call, Throwable t) {
                if (!isAdded()) return; // The user may have left the screen
                if (t != null) {
                    Timber.d(t.getMessage());
                }

                addProgressBar.setVisibility(View.GONE);
                addCommentButton.setVisibility(View.VISIBLE);

                SnackbarHelper
                        .make((ViewGroup) getActivity().findViewById(android.R.id.content), 3, getString(R.string.comments_delete_fail))
                        .show();
            }
        });

        // Returns as soon as the request is queued; the result is handled later in the callbacks
        // above.
        return Unit.INSTANCE;
    }

    /**
     * Clears the toolbar title when the view goes away. The cast requires the fragment to be
     * hosted by a ServerActivity.
     */
    @Override
    public void onDestroyView() {
        ((ServerActivity) getActivity()).setToolbarTitle(null);
        super.onDestroyView();
    }
}
