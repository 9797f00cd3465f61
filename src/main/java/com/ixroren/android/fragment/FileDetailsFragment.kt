/*
 * Shows the details of one storage entry: its name, size and modified time, an icon or server
 * thumbnail, a trail of its parent folders, and its effective retention policies. newInstance
 * stores the Entry in the arguments, and onCreate reads it back into entry before any view work.
 * onViewCreated then fills the static views, builds the breadcrumbs and starts an asynchronous
 * request whose callback fills the retention views. The view getters call requireView, so they
 * work only while the view exists, and for that reason the callbacks check isAdded and isVisible
 * before using them.
 */
package com.ixroren.android.fragment

import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.ixroren.android.AppState
import com.ixroren.android.R
import com.ixroren.android.retrofit.model.Entry
import com.ixroren.android.retrofit.model.RetentionPolicy
import com.ixroren.android.retrofit.response.RetentionPoliciesResponse
import com.ixroren.android.util.ApiRequests
import com.ixroren.android.util.FileCloudUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

class FileDetailsFragment : Fragment() {

    companion object {
        /**
         * Puts the entry under "ENTRY_EXTRA", the same key onCreate reads, so both must stay in
         * step. Keeping it in the arguments lets a recreated fragment get it back.
         */
        fun newInstance(entry: Entry): FileDetailsFragment {
            val fragment = FileDetailsFragment()
            val args = Bundle()
            args.putSerializable("ENTRY_EXTRA", entry)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Set in onCreate, so reading it before then throws.
     */
    lateinit var entry: Entry

    // Views of fragment_details, looked up by id on each use.
    private val fileNameText get() = requireView().findViewById<TextView>(R.id.fragment_details_file_name)
    private val fileDetailsText get() = requireView().findViewById<TextView>(R.id.fragment_details_file_details)
    private val iconView get() = requireView().findViewById<ImageView>(R.id.fragment_details_icon)
    private val breadcrumbsScrollView get() = requireView().findViewById<HorizontalScrollView>(R.id.fragment_details_breadcrumbs)
    private val breadcrumbsContainer get() = requireView().findViewById<LinearLayout>(R.id.fragment_details_breadcrumbs_container)
    private val retentionLoader get() = requireView().findViewById<View>(R.id.fragment_details_retention_loader)
    private val noRetentionText get() = requireView().findViewById<TextView>(R.id.fragment_details_no_retention)
    private val policyNameTitle get() = requireView().findViewById<View>(R.id.fragment_details_retention_policy_name_title)
    private val policyNameText get() = requireView().findViewById<TextView>(R.id.fragment_details_retention_policy_name)
    private val policyDescriptionTitle get() = requireView().findViewById<View>(R.id.fragment_details_retention_policy_description_title)
    private val policyDescriptionText get() = requireView().findViewById<TextView>(R.id.fragment_details_retention_policy_description)
    private val policyExpiryTitle get() = requireView().findViewById<View>(R.id.fragment_details_retention_policy_expiry_title)
    private val policyExpiryText get() = requireView().findViewById<TextView>(R.id.fragment_details_retention_policy_expiry)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the arguments are missing, the cast of null to the non-null Entry throws.
        entry = arguments?.get("ENTRY_EXTRA") as Entry
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The first two steps are synchronous. The retention request runs last and finishes later
        // in its callback.
        bindEntryDetails()
        buildBreadcrumbs()
        loadRetentionPolicies()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun bindEntryDetails() {
        fileNameText.text = entry.name

        val details = fileDetailsText
        // For a file of size 2048 this reads "2048 - " followed by modified. For folders, the text
        // is replaced below.
        details.text = "${entry.size} - ${entry.modified}"

        // Folders show only their modified time and the folder icon. They never get a thumbnail.
        if (entry.type == "dir") {
            iconView.setImageResource(R.drawable.ic_folder)
            details.text = entry.modified
        } else {
            // Image files get a 600x600 thumbnail from the server. The path is URI-encoded so that
            // slashes and spaces fit in the query.
            if (FileCloudUtils.isImageExtension(entry.ext)) {
                // Server-side thumbnail of the image
                val url = AppState.getInstance().serverUrl
                    .plus("/core/getfsthumbimage")
                    .plus("?redirect=1&name=")
                    .plus(Uri.encode(entry.path))
                    .plus("&width=600&height=600")

                // Glide.with(this) ties the load to the fragment's lifecycle. The placeholder
                // shows until the image arrives.
                Glide.with(this)
                    .load(url)
                    .apply(RequestOptions().placeholder(R.drawable.ic_image))
                    .into(iconView)
            } else {
                // Other files get a static icon chosen by their extension.
                iconView.setImageResource(FileCloudUtils.getFileIconResource(entry.ext))
            }
        }
    }

    private fun buildBreadcrumbs() {
        // A null or blank folder path leaves the breadcrumb container empty.
        if (entry.dirPath.isNullOrBlank()) {
            return
        }

        // Density is truncated to a whole number before scaling the paddings
        val scale = resources.displayMetrics.density.toInt()

        // With dirPath "/a/b/c/", split gives ["", "a", "b", "c", ""] and size is 4. The loop then
        // runs i = 1..3 and adds "a", "b" and "c", skipping the empty first and last pieces.
        val paths = entry.dirPath.split("/")
        val size = paths.size - 1

        for (i in 1 until size) {
            val breadcrumb = TextView(context)
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            params.gravity = Gravity.CENTER
            breadcrumb.layoutParams = params
            breadcrumb.isClickable = true
            breadcrumb.maxLines = 1
            breadcrumb.gravity = Gravity.CENTER

            // Records the crumb's position among the container's children, which is 0 for the
            // first one added to an empty container.
            breadcrumb.tag = breadcrumbsContainer.childCount
            breadcrumb.text = paths[i]
            breadcrumb.textSize = 16f
            // With density 2.75, scale is 2, so the left padding is 24 px and the chevron gap is
            // 16 px.
            breadcrumb.setPadding(scale * 12, 0, 0, 0)
            // True only on the last pass, which is the innermost folder ("c" in the example). It
            // gets the default color and no chevron, while the outer crumbs are blue with a
            // chevron.
            if (i == paths.size - 2) {
                breadcrumb.setTextColor(resources.getColor(R.color.default_icon_color))
            } else {
                breadcrumb.setTextColor(resources.getColor(R.color.fc_blue))
                breadcrumb.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0,
                    0,
                    R.drawable.ic_chevron_right,
                    0
                )
                breadcrumb.compoundDrawablePadding = scale * 8
            }
            // context!! holds here because this runs from onViewCreated, while the fragment is
            // attached.
            breadcrumb.typeface = ResourcesCompat.getFont(context!!, R.font.inter_medium)

            breadcrumbsContainer.addView(breadcrumb)
        }

        // Posting defers the scroll until after layout, so fullScroll sees the new crumbs' width
        // and the innermost folder stays in view.
        breadcrumbsScrollView
            .post {
                breadcrumbsScrollView.fullScroll(View.FOCUS_RIGHT)
            }
    }

    /**
     * The name is always shown, while the description and expiry appear only when non-blank. Each
     * call writes the same views, so when several policies are effective, the last one's values
     * remain.
     */
    private fun showRetentionPolicy(retentionPolicy: RetentionPolicy) {
        policyNameTitle.visibility = View.VISIBLE

        policyNameText
            .also {
                it.visibility = View.VISIBLE
                it.text = retentionPolicy.name
            }

        if (retentionPolicy.description.isNotBlank()) {
            policyDescriptionTitle.visibility = View.VISIBLE

            policyDescriptionText
                .also {
                    it.visibility = View.VISIBLE
                    it.text = retentionPolicy.description
                }
        }

        if (retentionPolicy.expiry_date_local.isNotBlank()) {
            policyExpiryTitle.visibility = View.VISIBLE

            policyExpiryText
                .also {
                    it.visibility = View.VISIBLE
                    it.text = retentionPolicy.expiry_date_local
                }
        }
    }

    /**
     * The callback can arrive after the view is gone, which is why both branches check isAdded and
     * isVisible before touching views.
     */
    private fun loadRetentionPolicies() {
        ApiRequests.getRetentionPoliciesForFileObject(
            entry.path,
            object : Callback<RetentionPoliciesResponse> {
                override fun onResponse(
                    call: Call<RetentionPoliciesResponse>,
                    response: Response<RetentionPoliciesResponse>
                ) {
                    // A successful response that arrives while the fragment is hidden also takes
                    // the else branch. There onFailure only logs, because its own check fails.
                    if (response.isSuccessful && isAdded && isVisible) {
                        retentionLoader.visibility = View.GONE

                        val retentionPolicies = response.body()?.policies
                        // A null body or an empty policy list both show the no-retention text.
                        if (retentionPolicies.isNullOrEmpty()) {
                            noRetentionText.visibility = View.VISIBLE
                            return
                        }

                        // Only the effective policies are shown
                        var isFound = false
                        for (policy in retentionPolicies) {
                            // Only a value of exactly 1 counts as effective. Any other value is
                            // skipped.
                            if (policy.is_effective == 1) {
                                showRetentionPolicy(policy)
                                isFound = true
                            }
                        }
                        // If the server returned policies but none were effective, the same
                        // no-retention text is shown.
                        if (!isFound) {
                            noRetentionText.visibility = View.VISIBLE
                        }
                    } else {
                        // A non-success response is routed to onFailure with a created Throwable,
                        // so it gets the same logging and message as a network failure.
                        onFailure(
                            call, Throwable("GetRetentionPoliciesFOrObject failed for path :"
                                    + entry.path)
                        )
                    }
                }

                override fun onFailure(call: Call<RetentionPoliciesResponse>, t: Throwable) {
                    // The error is logged every time. The loader is hidden and the no-retention
                    // text is replaced by the fetch-failure message only while the fragment is
                    // still shown.
                    Timber.e(t)
                    if (isAdded && isVisible) {
                        retentionLoader.visibility = View.GONE
                        noRetentionText
                            .also {
                                it.visibility = View.VISIBLE
                                it.text = resources.getString(R.string.info_retention_policy_fetch_fail)
                            }
                    }
                }
            }
        )
    }
}
