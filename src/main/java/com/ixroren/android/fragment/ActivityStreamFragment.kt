/*
 * Shows the activity history of one file or folder entry as a list. create stores the entry as a
 * serializable argument, onCreate reads it back, and onViewCreated starts one request to the
 * activity stream endpoint for the entry's path. The response then either hides the loader and
 * fills the adapter, shows a no-activity message when the list is empty or missing, or goes
 * through onFailure, which logs and shows a failure message.
 */
package com.ixroren.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.ixroren.android.R
import com.ixroren.android.R.id as ViewIds
import com.ixroren.android.adapter.ActivityStreamAdapter
import com.ixroren.android.retrofit.model.ActivityStreamRecord
import com.ixroren.android.retrofit.model.Entry
import com.ixroren.android.retrofit.response.GetActivityStreamResponse
import com.ixroren.android.util.ApiRequests

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

class ActivityStreamFragment: Fragment(){

    lateinit var entry: Entry

    /**
     * Created once with the fragment and refilled in place by showActivities, so it outlives any
     * recreated view.
     */
    private val adapter = ActivityStreamAdapter(arrayListOf())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Casting a missing argument throws, so the fragment must be built through create.
        entry = arguments?.get("ENTRY_EXTRA") as Entry
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_activity, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadActivities()
    }

    private fun loadActivities(){
        ApiRequests.getActivityStream(entry.path, object : Callback<GetActivityStreamResponse> {
            override fun onResponse(call: Call<GetActivityStreamResponse>, response: Response<GetActivityStreamResponse>) {
                // The view is touched only while the fragment is added and visible; a successful
                // response that arrives while it is hidden is routed to onFailure, which logs it
                // as a failure and changes nothing on screen.
                if (response.isSuccessful && isAdded && isVisible) {
                    requireView().findViewById<ProgressBar>(ViewIds.fragmentActivityLoader).visibility = View.GONE
                    // A missing body and an empty list both show the no-activity text.
                    if (response.body()?.activities.isNullOrEmpty()) {
                        requireView().findViewById<TextView>(ViewIds.fragmentActivityNoActivity).visibility = View.VISIBLE
                    }
                    else {
                        showActivities(response.body()?.activities?: emptyList())
                    }
                } else {
                    onFailure(call, Throwable("GetActivityStream failed for path ${entry.path}"))
                }
            }

            // Also reached from onResponse for HTTP errors; the text view that normally says there
            // is no activity is reused for the failure message.
            override fun onFailure(call: Call<GetActivityStreamResponse>, throwable: Throwable) {
                Timber.d("GetActivityStream failed for path ${entry.path} : ${throwable.message}")
                if (isAdded && isVisible) {
                    requireView().findViewById<ProgressBar>(ViewIds.fragmentActivityLoader).visibility = View.GONE
                    requireView().findViewById<TextView>(ViewIds.fragmentActivityNoActivity).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(ViewIds.fragmentActivityNoActivity).text = resources.getString(R.string.more_info_fail_activity)
                }
            }

        })
    }

    /**
     * Clears before adding so a repeated load replaces the list rather than appending to it, then
     * attaches the adapter only after it has been filled.
     */
    private fun showActivities(activities: List<ActivityStreamRecord>){
        adapter.entries.clear()
        adapter.entries.addAll(activities)
        requireView().findViewById<RecyclerView>(ViewIds.fragmentActivityRecyclerview).adapter = adapter
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        /**
         * The entry is stored under the key that onCreate reads, and it must be Serializable to go
         * into the bundle.
         */
        fun create(entry: Entry): ActivityStreamFragment {
            return ActivityStreamFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("ENTRY_EXTRA", entry)
                }
            }
        }
    }
}
