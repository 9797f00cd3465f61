/*
 * Runs a profile search on every text change in the add-assignee sheet and fills the sheet's list
 * with candidates. Each successful response builds a new ShareProfileAdapter and leaves out any
 * profile whose email matches a user already in the fragment's shareAdapter or matches the
 * logged-in account's email. The adapter is set on the sheet's recycler view only while the dialog
 * is still showing. The fragment is handed to the adapter and is also read for its current users
 * and its error strings.
 */
package com.ixroren.android.fragment

import android.text.Editable
import android.text.TextWatcher
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.getCustomView
import com.ixroren.android.AppState
import com.ixroren.android.R
import com.ixroren.android.R.id as ViewIds
import com.ixroren.android.adapter.ShareProfileAdapter
import com.ixroren.android.retrofit.model.Profile
import com.ixroren.android.retrofit.response.SearchProfilesResponse
import com.ixroren.android.util.ApiRequests
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

class UserSearchWatcher(
    private val dialog: MaterialDialog,
    private val fragment: ShareFragment
) : TextWatcher {
    override fun afterTextChanged(editable: Editable?) {
        // Each edit starts its own request with the full current text, so typing three characters
        // issues three searches.
        ApiRequests.searchProfiles(editable.toString(),
            object : Callback<SearchProfilesResponse> {
                override fun onResponse(
                    call: Call<SearchProfilesResponse>,
                    response: Response<SearchProfilesResponse>
                ) {
                    if (!response.isSuccessful) {
                        onFailure(
                            call,
                            Throwable("SearchProfiles failed for filter : $editable")
                        )
                    } else if (dialog.isShowing) {
                        val profiles = ArrayList<Profile>()
                        val profilesAdapter =
                            ShareProfileAdapter(profiles, fragment)

                        var index = -1
                        response.body()?.profiles?.forEach { profile ->
                            index = -1
                            for ((i, user) in fragment.shareAdapter.users.withIndex()) {
                                if (user.name == profile.emailId) {
                                    index = i
                                    break
                                }
                            }

                            // index stays -1 only when no user's name equals the profile's
                            // emailId, so existing assignees and the signed-in account are not
                            // offered.
                            if (index == -1 &&
                                profile.emailId!= AppState.getInstance().loginParams["email"]) {
                                profilesAdapter.entries.add(profile)
                            }
                        }

                        dialog.getCustomView()
                            .findViewById<RecyclerView>(
                                ViewIds.shareAddAssigneeRecyclerview
                            ).adapter = profilesAdapter
                    }
                }

                override fun onFailure(call: Call<SearchProfilesResponse>, t: Throwable) {
                    Timber.e(t)
                    // Checked because the fragment may have been detached by the time the search
                    // fails. This path shows share_add_user_fail rather than the fragment's
                    // share_failure.
                    if (fragment.isAdded) fragment.showError(fragment.getString(R.string.share_add_user_fail))
                }
            })
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
