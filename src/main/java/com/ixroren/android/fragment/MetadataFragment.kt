/*
 * Shows and edits the metadata sets attached to one Entry, loaded from and saved to the server
 * through ApiRequests. onCreate reads the entry from the fragment arguments. onViewCreated shows
 * the loader and calls loadMetadata, which flattens the response into the shared adapter's
 * view-type and attribute lists. The adapter reports edits through the MetadataListener methods,
 * which add a set, save attributes or remove a set, and reload on success. metadataValues holds
 * the last loaded sets and is the source that onAttributeChanged rebuilds full saves from.
 */
package com.ixroren.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.ixroren.android.R
import com.ixroren.android.adapter.MetadataAdapter
import com.ixroren.android.components.SnackbarHelper
import com.ixroren.android.listener.MetadataListener
import com.ixroren.android.retrofit.model.Entry
import com.ixroren.android.retrofit.model.MetadataAttribute
import com.ixroren.android.retrofit.model.MetadataValue
import com.ixroren.android.retrofit.response.GenericCommandResponse
import com.ixroren.android.retrofit.response.GetMetadataValuesResponse
import com.ixroren.android.util.ApiRequests
import com.ixroren.android.util.DialogHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

class MetadataFragment : Fragment(), MetadataListener {

    /**
     * Assigned in onCreate from the "ENTRY_EXTRA" argument; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var entry: Entry

    // Views of fragment_metadata, looked up by id on each use.
    private val recyclerView get() = requireView().findViewById<RecyclerView>(R.id.fragment_metadata_recyclerview)
    private val loader get() = requireView().findViewById<View>(R.id.fragment_metadata_loader)
    private val noMetadataText get() = requireView().findViewById<TextView>(R.id.fragment_metadata_no_metadata)

    /**
     * Created once with empty lists and an empty path; loadMetadata refills its entries and values
     * in place, and onCreate sets its path.
     */
    val adapter: MetadataAdapter

    /**
     * Sets from the last successful load, in response order; replaced whole on each load.
     */
    val metadataValues = ArrayList<MetadataValue>()

    init {
        val entries = ArrayList<Int>()
        val values = ArrayList<MetadataAttribute>()
        adapter = MetadataAdapter(entries, values, "", this)
    }

    companion object {
        /**
         * Storing the entry in the arguments Bundle lets Android restore it when it recreates the
         * fragment, where a constructor argument would be lost.
         */
        fun newInstance(entry: Entry): MetadataFragment {
            val fragment = MetadataFragment()
            val args = Bundle()
            args.putSerializable("ENTRY_EXTRA", entry)
            fragment.arguments = args
            return fragment
        }
    }

    // 702: leading header row, 700: one row per metadata set, 701: one row per attribute of that set
    private fun buildViewTypes(values: List<MetadataValue>): ArrayList<Int> {
        // Two sets with 2 and 1 attributes give [702, 700, 701, 701, 700, 701]; rows match
        // buildAttributeList, shifted by the header, only while totalAttributes equals
        // attributes.size.
        val list = ArrayList<Int>()
        list.add(702)
        for (value in values) {
            list.add(700)
            for (index in 0 until value.totalAttributes) {
                list.add(701)
            }
        }

        return list
    }

    private fun buildAttributeList(values: List<MetadataValue>): ArrayList<MetadataAttribute> {
        val list = ArrayList<MetadataAttribute>()
        for (value in values) {
            // A synthetic attribute stands in for the set row, carrying its name, description,
            // setType as text, the write flag (1 becomes true) and the set id.
            list.add(MetadataAttribute("", value.name, value.description, "", value.setType.toString(), "", value.write == 1, value.id))
            list.addAll(value.attributes)
        }
        return list
    }

    /**
     * notifyChange true reattaches the adapter so every row is rebound; false only notifies a
     * change over the current range.
     */
    private fun loadMetadata(notifyChange: Boolean) {
        val callback = object : Callback<GetMetadataValuesResponse> {
            override fun onFailure(call: Call<GetMetadataValuesResponse>, t: Throwable) {
                Timber.e(t)
                // Responses can arrive after the fragment is detached; the view getters call
                // requireView and would throw then.
                if (isAdded && isVisible) {
                    setLoaderVisible(false)
                    noMetadataText.visibility = View.VISIBLE
                    noMetadataText.text = resources.getString(R.string.info_metadata_fail)
                }
            }

            override fun onResponse(call: Call<GetMetadataValuesResponse>, response: Response<GetMetadataValuesResponse>) {
                if (response.isSuccessful && isAdded && isVisible) {
                    setLoaderVisible(false)
                    recyclerView.visibility = View.VISIBLE
                    recyclerView.setItemViewCacheSize(100)
                    // With a pool size of 0, set and attribute rows are never taken from the
                    // recycled pool, only from the 100-item cache or built anew.
                    recyclerView.recycledViewPool.setMaxRecycledViews(700, 0)
                    recyclerView.recycledViewPool.setMaxRecycledViews(701, 0)

                    // Computed before metadataValues is replaced, so it compares old and new
                    // counts: an attached adapter and a jump from 2 to 3 sets gives true, and a
                    // missing body counts as 0 sets.
                    val enableScrollAnimation = recyclerView.adapter != null && response.body()?.metadataValues?.size ?: 0 > metadataValues.size

                    metadataValues.clear()
                    metadataValues.addAll(response.body()?.metadataValues ?: emptyList())

                    adapter.entries.clear()
                    adapter.values.clear()

                    adapter.entries.addAll(buildViewTypes(metadataValues))
                    adapter.values.addAll(buildAttributeList(metadataValues))

                    // The first load must attach the adapter, whatever notifyChange is.
                    if (recyclerView.adapter == null || notifyChange) {
                        recyclerView.adapter = adapter
                    } else {
                        adapter.notifyItemRangeChanged(0, adapter.entries.size)
                    }

                    if (enableScrollAnimation) {
                        recyclerView.isNestedScrollingEnabled = false
                        // Scrolls to the last row, the end of the last set in the list.
                        recyclerView.smoothScrollToPosition(adapter.entries.size - 1)
                    }
                } else {
                    // Also reached on success once the fragment is hidden or detached; onFailure
                    // then only logs.
                    onFailure(call, Throwable("GetMetadataValues failed for path :${entry.path}"))
                }
            }

        }

        ApiRequests.getMetadataValues(entry.path, callback)
    }

    private fun setLoaderVisible(visible: Boolean) {
        if (visible)
            loader.visibility = View.VISIBLE
        else
            loader.visibility = View.GONE
    }

    /**
     * Success needs both an HTTP success and command.result == 1; the reload then reattaches the
     * adapter to show the new set.
     */
    override fun onSetAdded(setId: String) {
        val callback = object : Callback<GenericCommandResponse> {
            override fun onFailure(call: Call<GenericCommandResponse>, t: Throwable) {
                if (isAdded && isVisible) {
                    // Falls back to generic_error when the server sends no message, since
                    // Throwable(null) carries a null message.
                    val message = if (t.message.isNullOrBlank()) getString(R.string.generic_error) else t.message ?: ""
                    SnackbarHelper.make(activity?.findViewById<ViewGroup>(android.R.id.content)!!, 3, message).show()
                    Timber.d("Add metadata failed : $message")
                }
            }

            override fun onResponse(call: Call<GenericCommandResponse>, response: Response<GenericCommandResponse>) {
                if (response.isSuccessful && isAdded && isVisible && response.body()?.command?.result == 1) {
                    loadMetadata(true)
                } else {
                    val message = response.body()?.command?.message
                    onFailure(call, Throwable(message))
                }
            }
        }

        ApiRequests.addMetadataSetToObject(entry.path, setId, callback)
    }

    override fun onAttributeChanged(metadataAttribute: MetadataAttribute) {
        // Matches by set id within the last loaded data; when no set matches, an error is shown
        // and nothing is sent.
        val metadataSetIndex = metadataValues.indexOfFirst { it.id == metadataAttribute.setId }

        if (metadataSetIndex == -1) {
            SnackbarHelper.make(activity?.findViewById<ViewGroup>(android.R.id.content)!!, 3, getString(R.string.generic_error)).show()
            return
        }

        // Holds every attribute of the set, not just the changed one, keyed by position: a set of
        // 3 gives six keys, attribute0 to attribute2, each with an id and a value, and
        // saveMetadataValues also gets the count 3.
        val map = LinkedHashMap<String, String>()

        val metadataSet = metadataValues[metadataSetIndex]

        for (i in 0 until metadataSet.attributes.size) {

            if (metadataSet.attributes[i].id == metadataAttribute.id) {
                map["attribute${i}_attributeid"] = metadataAttribute.id

                // For type "9" only the text after the first colon is sent: "a:b" sends "b", and
                // "a:b:c" also sends "b".
                if (metadataAttribute.attributeType == "9") {
                    map["attribute${i}_value"] = metadataAttribute.value.split(":")[1]
                } else {
                    map["attribute${i}_value"] = metadataAttribute.value
                }
            } else {
                // Other attributes are sent with their values from the last load, not from unsaved
                // adapter state.
                map["attribute${i}_attributeid"] = metadataSet.attributes[i].id
                map["attribute${i}_value"] = metadataSet.attributes[i].value
            }
        }

        val callback = object : Callback<GenericCommandResponse> {
            override fun onFailure(call: Call<GenericCommandResponse>, t: Throwable) {
                if (isAdded && isVisible) {
                    val message = if (t.message.isNullOrBlank()) getString(R.string.generic_error) else t.message ?: ""
                    SnackbarHelper.make(activity?.findViewById<ViewGroup>(android.R.id.content)!!, 3, message).show()
                    Timber.d("Save metadata failed : $message")
                }
            }

            override fun onResponse(call: Call<GenericCommandResponse>, response: Response<GenericCommandResponse>) {
                if (response.isSuccessful && isAdded && isVisible && response.body()?.command?.result == 1) {

                    SnackbarHelper.make(activity?.findViewById<ViewGroup>(android.R.id.content)!!, 2, getString(R.string.metadata_save_success)).show()

                    // Reloads without reattaching, so rows are updated in place and the scroll
                    // position is kept.
                    loadMetadata(false)
                } else {
                    onFailure(call, Throwable(response.body()?.command?.message))
                }
            }
        }

        ApiRequests.saveMetadataValues(entry.path, metadataAttribute.setId, metadataSet.attributes.size, map, callback)

    }

    override fun onSetRemoved(setId: String) {
        // The request is wrapped in a function object and handed to the confirm dialog; nothing is
        // sent from onSetRemoved itself.
        class DeleteAction : () -> Unit {
            override operator fun invoke() {
                val callback = object : Callback<GenericCommandResponse> {
                    override fun onFailure(call: Call<GenericCommandResponse>, t: Throwable) {
                        if (isAdded && isVisible) {
                            val message = if (t.message.isNullOrBlank()) getString(R.string.generic_error) else t.message ?: ""
                            SnackbarHelper.make(activity?.findViewById<ViewGroup>(android.R.id.content)!!, 3, message).show()
                            Timber.d("Delete metadata failed : $message")
                        }
                    }

                    override fun onResponse(call: Call<GenericCommandResponse>, response: Response<GenericCommandResponse>) {
                        if (response.isSuccessful && isAdded && isVisible && response.body()?.command?.result == 1) {
                            loadMetadata(true)
                        } else {
                            onFailure(call, Throwable(response.body()?.command?.message))
                        }
                    }
                }
                ApiRequests.removeSetFromObject(entry.path, setId, callback)
            }
        }

        val onDelete = DeleteAction()
        // context!! throws if the fragment is no longer attached.
        DialogHelper.showMetadataDeleteConfirmDialog(context!!, onDelete)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without newInstance the arguments are null and the cast throws, so the fragment cannot
        // start without an entry.
        entry = arguments?.get("ENTRY_EXTRA") as Entry
        adapter.path = entry.path
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_metadata, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The loader stays until the first response hides it, in either callback branch.
        setLoaderVisible(true)
        loadMetadata(true)
    }

    /**
     * No view references need clearing, because the view getters look views up on each use.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
