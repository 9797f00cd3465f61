/*
 * Lists the contents of one folder, or of the recent or default favourites, in a RecyclerView grid
 * backed by GridFileSearchAdapter. onAttach builds the adapter and takes the host as the click
 * callback. onViewCreated then wires the refresh, sort and filter controls, shows a loading row
 * and picks one of three loaders: favourites, the server file list, or OfflineFileListTask when
 * isBrowsingOffline is set. Every loader ends in setEntries, which rewrites the adapter's files
 * and viewTypes and calls filter, so the filtered list that getFolder reads follows the last load
 * and query. onReload repeats the same routing.
 */
package com.ixroren.android.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ixroren.android.AppState
import com.ixroren.android.FileListLoader
import com.ixroren.android.FileListLoader.FileListCallback
import com.ixroren.android.FileMapList
import com.ixroren.android.LayoutType
import com.ixroren.android.R
import com.ixroren.android.SortKey
import com.ixroren.android.SortOrder
import com.ixroren.android.R.id as ViewIds
import com.ixroren.android.activity.ServerActivity
import com.ixroren.android.adapter.GridFileSearchAdapter
import com.ixroren.android.components.SnackbarHelper
import com.ixroren.android.listener.FileClickListener
import com.ixroren.android.listener.FileOperationsListener
import com.ixroren.android.listener.ToggleListener
import com.ixroren.android.retrofit.model.Entry
import com.ixroren.android.retrofit.response.GetFavoritesListResponse
import com.ixroren.android.retrofit.response.GetFileListResponse
import com.ixroren.android.task.OfflineFileListTask
import com.ixroren.android.util.ApiRequests
import com.ixroren.android.util.FileCloudUtils
import com.google.android.material.appbar.AppBarLayout
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

class FolderGridFragment : Fragment(), FileOperationsListener, ToggleListener, FileListCallback {

    companion object {

        /**
         * The argument keys must match those read in onCreate.
         */
        @JvmStatic

        fun newInstance(path: String, isFavorites: Boolean): FolderGridFragment {
            val fragment = FolderGridFragment()
            val args = Bundle()
            args.putString("PATH_EXTRA", path)
            args.putBoolean("IS_FAV_EXTRA", isFavorites)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Set in onCreate. It is the folder to list, the favourites list name when isFavorites is set,
     * and the input for the storage strip colour.
     */
    lateinit var path: String

    /**
     * Built in onAttach. Its viewTypes drive the rows and its files hold the loaded entries, while
     * getFolder reads its filtered list.
     */
    lateinit var adapter: GridFileSearchAdapter

    lateinit var callback: FileClickListener

   
    /**
     * Only matters together with path, in the routing in onViewCreated and onReload.
     */
    private var isFavorites = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing path becomes "", which matches neither favorites key, so a plain file list is
        // loaded.
        path = arguments?.getString("PATH_EXTRA") ?: ""
        isFavorites = arguments?.getBoolean("IS_FAV_EXTRA") ?: false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_file_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val refreshLayout = view.findViewById<SwipeRefreshLayout>(ViewIds.fileListRefresh)
        refreshLayout.setColorSchemeResources(R.color.fc_blue)
        refreshLayout.setOnRefreshListener { onReload() }

        // Initialise the file list
        val recyclerView: RecyclerView = view.findViewById(ViewIds.fileListRecyclerview)
        // One column while loading. setEntries switches to two columns when entries arrive.
        recyclerView.layoutManager = GridLayoutManager(context, 1)
        // The adapter must already exist here, and onAttach, which runs first, has built it.
        recyclerView.adapter = adapter

        // Hookup all the control listeners
        bindControls()

        updateStorageBackground()

        // The loading row is shown before any request starts, so every load result replaces it
        // through setEntries.
        showLoadingState()


        // Only the "recent" and "default" paths load favorites. Any other favorites path falls
        // through to a normal folder listing.
        if(isFavorites){
            when (path) {
                "recent"-> {
                    loadFavorites()
                    return
                }
                "default"-> {
                    loadFavorites()
                    return
                }
            }
        }
        loadFileList()
    }

    /**
     * Tints the storage-type strip from the path. When busy with local loading, the strip is
     * hidden instead.
     */
    private fun updateStorageBackground() {
          // When isBrowsingOffline is set, the strip is hidden and path is not examined.
          if(AppState.getInstance().isBrowsingOffline)
          {
              requireView().findViewById<View>(ViewIds.fileListStorageTypeView).visibility =
                  View.GONE
          }
           else  {
               // For "/EXTERNAL/share", split gives three parts, with "EXTERNAL" in parts[1].
               // Element 0 is whatever comes before the first slash.
               val parts = path.split("/").toTypedArray()
               // The shared home folder check comes first. Only when it fails are parts[1] against
               // the account name, "EXTERNAL" or anything else tested.
               if (parts.size >= 3 && parts[1] == "SHARED" && parts[2] == AppState.getInstance().teamFolderAccount) {
                   requireView().findViewById<View>(ViewIds.fileListStorageTypeView)
                       .setBackgroundResource(R.color.team_folders_blue)
               } else if (parts.size >= 2) {
                   val loginParams = AppState.getInstance().loginParams
                   // When loginParams is null, a folder named after the account falls through to
                   // the EXTERNAL test and then to green.
                   if (loginParams != null && parts[1] == loginParams["account"]) {
                       requireView().findViewById<View>(ViewIds.fileListStorageTypeView)
                           .setBackgroundResource(R.color.my_files_blue)
                   } else if (parts[1] == "EXTERNAL") {
                       requireView().findViewById<View>(ViewIds.fileListStorageTypeView)
                           .setBackgroundResource(R.color.network_folders_purple)
                   } else {
                       requireView().findViewById<View>(ViewIds.fileListStorageTypeView)
                           .setBackgroundResource(R.color.shared_with_me_green)
                   }
               }
           }

    }



    /**
     * path doubles as the favourites list name, and only "recent" and "default" are routed here.
     */
    private fun loadFavorites() {
        val serverUrl = AppState.getInstance().serverUrl
       
        ApiRequests.getFavoritesList(serverUrl,  path, object : Callback<GetFavoritesListResponse> {
            override fun onResponse(call: Call<GetFavoritesListResponse>, response: Response<GetFavoritesListResponse>) {
                // A failed HTTP status is routed to onFailure with an empty Throwable, so the
                // generic error text is shown.
                if (!response.isSuccessful) {
                    // onFailure is reached before the isAdded check, but it repeats that check
                    // itself.
                    onFailure(call, Throwable())
                    return
                }
                if(!isAdded){
                    return; //failure on one of the requests after Removing fragment!
                }
                (activity as ServerActivity?)?.setLoadFailed(false)
                val refreshLayout = requireView().findViewById<SwipeRefreshLayout>(ViewIds.fileListRefresh)
                refreshLayout.isRefreshing = false

                // A missing body or entry list is shown as an empty folder, not as an error.
                setEntries(response.body()?.entries ?: listOf(), false)
            }

            override fun onFailure(call: Call<GetFavoritesListResponse>, t: Throwable) {
                Timber.d("GetFileList FAILED %s", t.message)
                if(!isAdded){
                    return; //failure on one of the requests after Removing fragment!
                }
                val refreshLayout = requireView().findViewById<SwipeRefreshLayout>(ViewIds.fileListRefresh)
                refreshLayout.isRefreshing = false

                // A null or blank message falls back to R.string.generic_error, so the snackbar
                // never shows empty text.
                var str = t.message
                if (str.isNullOrBlank()) {
                    str = getString(R.string.generic_error)
                }

                val snackbar = SnackbarHelper.make(activity?.findViewById<ViewGroup>(android.R.id.content)!!, 3, str!!)
                snackbar.show()
                (activity as ServerActivity?)?.setLoadFailed(true)

                // Ends in the single error row, which replaces the loading row.
                setEntries(listOf(), true)
            }
        })
    }
    /**
     * When AppState is busy, the folder is read locally instead. The result comes back through
     * onFileListLoaded, not through a Retrofit callback.
     */
    private fun loadFileList() {
           if(AppState.getInstance().isBrowsingOffline)
           {  // Load the folder locally in a background task
               // The task reports back through onFileListLoaded, with this fragment as its
               // callback. No Retrofit call is made.
               OfflineFileListTask(requireContext(), this).execute(path)
               return
           }
        val serverUrl = AppState.getInstance().serverUrl
        ApiRequests.getFileList(serverUrl,  path, object : Callback<GetFileListResponse> {
            override fun onResponse(call: Call<GetFileListResponse>, response: Response<GetFileListResponse>) {
                // A successful HTTP response whose meta.result is "0" is still a failure. The
                // server's meta.message becomes the error text.
                if (!response.isSuccessful || response.body()?.meta?.result == "0") {
                    onFailure(call, Throwable(response.body()?.meta?.message))
                    return
                }
                // Responses can arrive after the fragment is removed. requireView() would throw
                // then, so handling stops here.
                if(!isAdded){
                    return; //failure on one of the requests after Removing fragment!
                }
                (activity as ServerActivity?)?.setLoadFailed(false)
                val refreshLayout = requireView().findViewById<SwipeRefreshLayout>(ViewIds.fileListRefresh)
                refreshLayout.isRefreshing = false

                setEntries(response.body()?.entries ?: listOf(), false)


            }

            override fun onFailure(call: Call<GetFileListResponse>, t: Throwable) {
                Timber.d("GetFileList FAILED %s", t.message)
                if(!isAdded){
                    return; //failure on one of the requests after Removing fragment!
                }
                val refreshLayout = requireView().findViewById<SwipeRefreshLayout>(ViewIds.fileListRefresh)
                refreshLayout.isRefreshing = false

                var str = t.message
                if (str.isNullOrBlank()) {
                    str = getString(R.string.generic_error)
                }

                val snackbar = SnackbarHelper.make(activity?.findViewById<ViewGroup>(android.R.id.content)!!, 3, str!!)
                snackbar.show()
                (activity as ServerActivity?)?.setLoadFailed(true)

                setEntries(listOf(), true)
            }
        })
    }

    /**
     * The success flag is not read here. A null loader or file list gives an empty list, which
     * shows the empty state rather than the error state.
     */
    override fun onFileListLoaded(success: Boolean, loader: FileListLoader?) {
        // The folder may have been left while it was being read.
        if (!isAdded)
            return
        val entries = ArrayList<Entry>()
            (activity as ServerActivity?)?.setLoadFailed(false)
            val refreshLayout =
           requireView().findViewById<SwipeRefreshLayout>(ViewIds.fileListRefresh)
        refreshLayout.isRefreshing = false
            if (loader?.fileList != null) {
                // Each property map from the loader becomes an Entry, so local and server results
                // take the same path through setEntries.
                for (f in loader.fileList) {
                    entries.add(FileCloudUtils.propertiesToEntry(f))
                }
            }

        setEntries(entries , false)
    }

    /**
     * Rebuilds both adapter lists. viewTypes holds one 7 on error, one 5 when empty, or one 6 per
     * entry, so the row count matches the data.
     */
    private fun setEntries(entries: List<Entry>, error: Boolean) {
        // Show the loaded files
        adapter.files.clear()
        // Both lists are cleared first, so a reload never adds to the previous result.
        adapter.viewTypes.clear()

        if(error){
            adapter.viewTypes.add(7);
        }else {

            when {
                entries.isEmpty() -> {
                    adapter.viewTypes.add(5); //EMPTY_TYPE
                }
                else -> {
                    val recyclerView: RecyclerView = requireView().findViewById<RecyclerView>(ViewIds.fileListRecyclerview)
                    // The two-column grid is only used when there are entries. Error and empty
                    // states stay in the single column set by showLoadingState.
                    recyclerView.layoutManager = GridLayoutManager(context, 2)
                    // Four entries give viewTypes [6, 6, 6, 6], one row per file. Each non-empty
                    // load sets two columns, whatever onListViewToggled chose before.
                    for (i in 0..entries.size-1) adapter.viewTypes.add(6)
                }

            }
        }
        // On error entries is empty, so files stays empty next to the single error row.
        adapter.files.addAll(entries)
        // filter recomputes the visible list from the new files and the current query, as
        // filterEntries does, so a query typed before the load still applies.
        adapter.filter()
    }

    /**
     * A null query clears the filter.
     */
    fun filterEntries(query: String?) {
        adapter.query = query ?: ""
        adapter.filter()
    }

    /**
     * Clears the adapter and shows one loading row in one column until a load result replaces it.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun showLoadingState() {
        adapter.files.clear()
        adapter.viewTypes.clear()
        adapter.viewTypes.add(2); //LOADING_STATE_TYPE
        val recyclerView: RecyclerView = requireView().findViewById<RecyclerView>(ViewIds.fileListRecyclerview)
        recyclerView.layoutManager = GridLayoutManager(context, 1)
        // Both lists were replaced, so a full refresh is needed.
        adapter.notifyDataSetChanged()
    }

    private fun bindControls() {

        val listToggle = requireView().findViewById<ImageView>(ViewIds.utilityBarViewType)
        listToggle.setImageResource(R.drawable.ic_list)
        // Clicks are only forwarded to the host; nothing changes here directly.
        listToggle.setOnClickListener(View.OnClickListener { v: View? -> callback.onViewTypeClicked() })

        // Add the search query listener
        val filterField = requireView().findViewById<EditText>(ViewIds.utilityBarFilter)
        filterField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Every edit re-filters at once with the whole current text.
                filterEntries(s.toString())
            }
        })

        val sortTextView = requireView().findViewById<TextView>(ViewIds.utilityBarSortType)
        // Any key other than SORT_ALPHA or SORT_SIZE shows the date label.
        val labelTextId = when(AppState.getInstance().sortKey) {
            SortKey.SORT_ALPHA -> R.string.sort_alpha
            SortKey.SORT_SIZE -> R.string.sort_size
            else -> R.string.sort_date
        }
        sortTextView.setText(labelTextId)
        sortTextView.setOnClickListener(View.OnClickListener { v: View? -> callback.onSortTypeClicked() })

        val sortOrderView = requireView().findViewById<ImageView>(ViewIds.utilityBarSortOrder)
        // Descending order is shown by turning the same icon 180 degrees.
        if (AppState.getInstance().sortOrder == SortOrder.DESCENDING) {
            sortOrderView.setRotation(180f)
        } else {
            sortOrderView.setRotation(0f)
        }
        sortOrderView.setOnClickListener(View.OnClickListener { v: View? -> callback.onSortOrderClicked() })



        // Checking selects all through the callback. Unchecking goes back through the activity's
        // back handling.
        requireView().findViewById<CheckBox>(ViewIds.utilityBarCheckbox).setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener{ buttonView: CompoundButton?, isChecked: Boolean ->

           if (isChecked) { //select all

                callback.onEditModeRequested(true);
           }else {//none selected
               activity?.onBackPressed();
           }
        });

    }

    override fun onSelectAll() {

    }

    /**
     * Pull-to-refresh ends up here. It repeats the same load routing as onViewCreated after
     * resetting to the loading state.
     */
    override fun onReload() {
        // The loading row comes back first, so the previous result disappears before the new load
        // starts.
        showLoadingState()
        if(isFavorites){
            when (path) {
                "recent"-> {
                    loadFavorites()
                    return
                }
                "default"-> {
                    loadFavorites()
                    return
                }
            }
        }
        loadFileList()
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onActionModeChanged() {
        adapter.notifyDataSetChanged()
    }

    override fun onSortChanged() {
        // bindControls re-reads sortKey and sortOrder, so the label and the arrow match the new
        // sort. filter then recomputes the visible list.
        bindControls();
        adapter.filter();
    }

    /**
     * One column for list view, three on tablet layout, two otherwise.
     */
    override fun onListViewToggled(isListView: Boolean) {

        val spanCount: Int =
            if (isListView) 1
        
            else
                if (AppState.getInstance().layoutType === LayoutType.TABLET_LAYOUT) 3
        
                else 2



        val recyclerView: RecyclerView = requireView().findViewById<RecyclerView>(ViewIds.fileListRecyclerview)

        // A new GridLayoutManager with the chosen span replaces the old one. The adapter and its
        // data stay as they are.
        recyclerView.layoutManager = GridLayoutManager(context, spanCount)
    }



    /**
     * Built from the filtered entries only, so anything hidden by the search query is left out.
     */
    override fun getFolder(): FileMapList? {
        val list = FileMapList()

        for (entry in adapter.filtered) {
            list.add(FileCloudUtils.entryToProperties(entry))
        }

        return list
    }
    /**
     * The host must be a ServerActivity and a FileClickListener, or these casts throw. The adapter
     * is built here, before onViewCreated, which needs it already set.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)


        (context as ServerActivity).showBackButton(true)

        val appBar = context.findViewById<AppBarLayout>(ViewIds.app_bar_layout)
        // The host is registered as the app bar offset listener, the same listener
        // DashboardFragment removes when it attaches.
        appBar?.addOnOffsetChangedListener(context)

            // callback is assigned before the adapter is built because the adapter takes it as an
            // argument.
            this.callback = context;
        // The adapter starts with empty lists, and showLoadingState adds the first row once the
        // view exists.
        adapter = GridFileSearchAdapter(ArrayList<Int>(), ArrayList<Entry>(), this, callback)
    }
    override fun onDestroyView() {
        super.onDestroyView();
    }

}
