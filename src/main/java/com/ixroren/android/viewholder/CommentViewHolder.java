/*
 * Binds one comment to a list row. It loads the author's profile picture from the server and shows
 * the comment text with mentions reduced to highlighted names, plus a relative timestamp. A delete
 * button appears only for the signed-in account's own comments and hands the comment and its
 * position back through the adapter's listener. ButterKnife fills the view fields in the
 * constructor, so bind can be called again on any recycled holder.
 */
package com.ixroren.android.viewholder;

import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.ixroren.android.AppState;
import com.ixroren.android.R;
import com.ixroren.android.adapter.CommentAdapter;
import com.ixroren.android.retrofit.model.Comment;
import com.ixroren.android.util.LastUpdatedFormatter;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommentViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.comment_separator)
    View commentSeparator;

    @BindView(R.id.comment_text)
    TextView commentText;

    @BindView(R.id.comment_when)
    TextView commentWhen;

    @BindView(R.id.comment_who)
    TextView commentWho;

    @BindView(R.id.comment_profile_picture)
    ImageView profilePicture;

    @BindView(R.id.comment_delete)
    ImageView deleteButton;

    public CommentViewHolder(@NonNull View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    public void bind(int position, Comment comment, CommentAdapter.OnCommentActionListener listener, boolean isLast) {
        // The last row hides its separator.
        if (isLast) {
            commentSeparator.setVisibility(View.GONE);
        } else {
            commentSeparator.setVisibility(View.VISIBLE);
        }

        // The username is URL-encoded so that names with spaces or symbols still form a valid
        // query.
        String url = AppState.getInstance().getServerUrl() + "/core/getprofileimage?username=" + Uri.encode(comment.getWho());

        Glide.with(itemView.getContext())
                .load(url)
                .circleCrop()
                .placeholder(R.drawable.ic_default_profile)
                .into(profilePicture);

        // Comment text arrives URL-encoded and is decoded before mentions are matched.
        String decoded = Uri.decode(comment.getText());
        // Mentions look like @[name||...||...]; only the name part is shown, highlighted
        Pattern pattern = Pattern.compile("@\\[.+?\\|\\|.+?\\|\\|.+?]");

        Matcher matcher = pattern.matcher(decoded);
        HashMap<String, String> map = new HashMap<>();
        while (matcher.find()) {
            String item = matcher.group(0);
            // Example: "@[ops||x||y]" splits on "||" into "@[ops", and substring(2) drops "@[" to
            // leave "ops". The map is keyed by the whole mention, so a repeated mention becomes
            // one entry.
            map.put(item, item.split("\\|\\|")[0].substring(2));
        }

        for (Map.Entry<String, String> entry : map.entrySet()) {
            decoded = decoded.replace(entry.getKey(), entry.getValue());
        }

        SpannableStringBuilder styledText = new SpannableStringBuilder(decoded);

        for (String tag : map.values()) {
            // Positions are looked up in the text after all replacements, because the spans apply
            // to that final string.
            int start = decoded.indexOf(tag);

            styledText.setSpan(new ForegroundColorSpan(itemView.getContext()
                    .getResources().getColor(R.color.holo_blue_light)), start, start + tag.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            styledText.setSpan(new StyleSpan(Typeface.BOLD), start, start + tag.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        commentText.setText(styledText);

        // Ownership is decided by comparing the author with the login "account" value, and it
        // controls both the "you" label and the delete button.
        boolean isOwnComment = comment.getWho().equals(AppState.getInstance().loginParams.get("account"));

        String who = isOwnComment ? itemView.getContext().getString(R.string.comments_you) : comment.getWho();
        commentWho.setText(who);

        // A missing timestamp is shown with the just-now string.
        if (comment.getWhenTs() != null) {
            commentWhen.setText(LastUpdatedFormatter.formatLastUpdated(itemView.getContext(), comment.getWhenTs()));
        } else {
            commentWhen.setText(itemView.getContext().getString(R.string.last_updated_now));
        }

        if (isOwnComment) {
            deleteButton.setVisibility(View.VISIBLE);
            // The position captured here is the one passed to this bind call.
            deleteButton.setOnClickListener(v -> listener.onCommentAction(comment, position));
        } else {
            deleteButton.setVisibility(View.GONE);
        }
    }
}
