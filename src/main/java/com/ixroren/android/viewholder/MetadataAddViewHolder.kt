/*
 * Shows an "add metadata set" row in a RecyclerView. loadMetadataSets hides the controls, shows a
 * progress bar and asks ApiRequests for the sets available at a path. The response callback then
 * does one of two things: it shows an empty or error message, or it fills a spinner with the names
 * of writable sets and wires up the add button. Tapping the button maps the spinner position back
 * to a set through metadataValues, reports that set's id to the MetadataListener and disables the
 * button until the next successful load.
 */
package com.ixroren.android.viewholder

import android.view.View
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixroren.android.R
import com.ixroren.android.R.id as ViewIds
import com.ixroren.android.listener.MetadataListener
import com.ixroren.android.retrofit.model.MetadataValue
import com.ixroren.android.retrofit.response.GetMetadataSetsResponse
import com.ixroren.android.util.ApiRequests
import com.google.android.material.button.MaterialButton
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The view must contain the progress bar, button, spinner and empty-text ids used below, and the
 * listener receives the chosen set id.
 */
class MetadataAddViewHolder(val view: View, val callback: MetadataListener) :
    RecyclerView.ViewHolder(view) {

    /**
     * Holds every set from the last successful response, writable or not, in response order. The
     * click handler filters it again so it matches spinner positions.
     */
    val metadataValues = ArrayList<MetadataValue>()

    fun loadMetadataSets(path: String) {
        view.findViewById<ProgressBar>(ViewIds.metadata_add_progressbar).visibility = View.VISIBLE
        view.findViewById<MaterialButton>(ViewIds.metadata_add_button).visibility = View.GONE
        view.findViewById<Spinner>(ViewIds.metadata_add_spinner).visibility = View.GONE
        view.findViewById<TextView>(ViewIds.metadata_add_empty).visibility = View.GONE

        ApiRequests.getAvailableMetadataSets(path, object:Callback<GetMetadataSetsResponse>{
            override fun onResponse(call: Call<GetMetadataSetsResponse>, response: Response<GetMetadataSetsResponse>) {
                // Returns without touching the UI when the progress bar id is not found in this
                // view.
                if (view.findViewById<ProgressBar>(ViewIds.metadata_add_progressbar) == null) return
                if (!response.isSuccessful) {
                    // An unsuccessful HTTP status takes the same path as a network failure and
                    // shows the generic error text.
                    onFailure(call, Throwable())
                    return
                }
                view.findViewById<ProgressBar>(ViewIds.metadata_add_progressbar).visibility = View.GONE

                // Only an explicit total of zero shows the empty message. A missing body or meta
                // makes this comparison false, so the code falls through with an empty list.
                if (response.body()?.meta?.total == 0) {
                    view.findViewById<TextView>(ViewIds.metadata_add_empty).visibility = View.VISIBLE
                    view.findViewById<TextView>(ViewIds.metadata_add_empty).text =
                        itemView.context.getString(R.string.metadata_add_empty)
                } else {


                    // BUILD SPINNER
                    view.findViewById<Spinner>(ViewIds.metadata_add_spinner).visibility = View.VISIBLE
                    view.findViewById<MaterialButton>(ViewIds.metadata_add_button).visibility = View.VISIBLE
                    // A reused holder may carry the button disabled by an earlier add.
                    view.findViewById<MaterialButton>(ViewIds.metadata_add_button).isEnabled = true

                    // Cleared first so that repeated loads replace the list instead of appending
                    // to it.
                    metadataValues.clear()
                    metadataValues.addAll(response.body()?.metadataSets ?: listOf())

                    // Example: sets A (write 0), B (write 1) and C (write 1) give names [B, C], so
                    // spinner position 1 means C.
                    val names = ArrayList<String>()
                    response.body()?.metadataSets?.forEach {
                        if (it.write == 1) names.add(it.name)
                    }
                    val listAdapter =
                        ArrayAdapter(
                            itemView.context,
                            R.layout.spinner_default_item,
                            names
                        )
                    listAdapter
                        .setDropDownViewResource(R.layout.spinner_default_dropdown_item)
                    itemView.findViewById<Spinner>(ViewIds.metadata_add_spinner).adapter = listAdapter
                    // Selects the first entry without animation. With no writable sets the spinner
                    // stays empty, and a tap finds no set and returns.
                    itemView.findViewById<Spinner>(ViewIds.metadata_add_spinner)
                        .setSelection(0, false)

                    itemView.findViewById<MaterialButton>(ViewIds.metadata_add_button)
                        .setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                val i = itemView.findViewById<Spinner>(ViewIds.metadata_add_spinner)
                                    .selectedItemPosition
                                // The spinner lists only writable sets, so its position indexes that subset
                                val selected = metadataValues.filter { it.write == 1 }.getOrNull(i) ?: return
                                callback.onSetAdded(selected.id)
                                // Disabled so that further taps cannot report the same add again.
                                // The next successful load re-enables it.
                                itemView.findViewById<MaterialButton>(ViewIds.metadata_add_button).isEnabled = false
                            }
                        })
                }
            }

            // The spinner and button stay hidden from the reset in loadMetadataSets, so only the
            // error text replaces the progress bar.
            override fun onFailure(call: Call<GetMetadataSetsResponse>, t: Throwable) {
                if (view.findViewById<ProgressBar>(ViewIds.metadata_add_progressbar) == null) return
                view.findViewById<ProgressBar>(ViewIds.metadata_add_progressbar).visibility = View.GONE
                view.findViewById<TextView>(ViewIds.metadata_add_empty).visibility = View.VISIBLE
                view.findViewById<TextView>(ViewIds.metadata_add_empty).text =
                    itemView.context.getString(R.string.generic_error)
            }
        })
    }

}
