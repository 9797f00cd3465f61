/*
 * Shows one folder's listing, or a favourites listing, as rows in a RecyclerView. Rows are loaded
 * either from a server request or, when AppState.isBrowsingOffline is set, from
 * OfflineFileListTask. Each load first calls showLoading, then lands in updateList, either
 * directly from a request callback or through onFileListLoaded; updateList fills the adapter's
 * files and viewTypes and calls adapter.filter(). The host must be a ServerActivity: onAttach
 * takes it as the FileClickListener callback and creates the adapter, onCreate reads path and the
 * favourites flag, and only then does onViewCreated wire the views and start the first load. Sort,
 * action mode and selection live in the shared AppState singleton, which the host changes and then
 * reports through the FileOperationsListener methods here.
 */
package com.ixroren.android.fragment

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ixroren.android.ActionMode
import com.ixroren.android.AppState
import com.ixroren.android.FileListLoader
import com.ixroren.android.FileMapList
import com.ixroren.android.R
import com.ixroren.android.SortKey
import com.ixroren.android.SortOrder
import com.ixroren.android.R.id as ViewIds
import com.ixroren.android.activity.ServerActivity
import com.ixroren.android.adapter.FileSearchAdapter
import com.ixroren.android.components.SnackbarHelper
import com.ixroren.android.listener.FileClickListener
import com.ixroren.android.listener.FileOperationsListener
import com.ixroren.android.retrofit.model.Entry
import com.ixroren.android.retrofit.response.GetFavoritesListResponse
import com.ixroren.android.retrofit.response.GetFileListResponse
import com.ixroren.android.task.OfflineFileListTask
import com.ixroren.android.util.ApiRequests
import com.ixroren.android.util.FileCloudUtils
import com.ixroren.android.util.FileUtils
import com.google.android.material.appbar.AppBarLayout
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

/**
 * As a FileOperationsListener, the host can ask this fragment to reload, re-sort, select all or
 * react to an action-mode change. As a FileListLoader.FileListCallback, it receives the offline
 * listing in onFileListLoaded.
 */
class FolderListFragment : Fragment(), FileOperationsListener, FileListLoader.FileListCallback {
    /**
     * Set only in onCreate from IS_FAV_EXTRA. Together with path, it decides whether loads go to
     * getFavoritesList or getFileList.
     */
    private var isFavoritesView: Boolean = false
    /**
     * A "/"-separated folder path. Its second segment picks the strip colour, and in favourites
     * view the values "recent" and "default" select the favourites request.
     */
    lateinit var path: String
    /**
     * A new, empty adapter replaces this one on every onAttach. Every list update goes through its
     * files, viewTypes and query, and getFolder and onSelectAll read its filtered rows.
     */
    lateinit var adapter: FileSearchAdapter
    /**
     * This is always the host activity, assigned in onAttach. Every click in the utility bar and
     * the breadcrumbs is forwarded to it.
     */
    lateinit var callback: FileClickListener

    companion object {
        @JvmStatic
        fun newInstance(path: String, isFavorites: Boolean): FolderListFragment {
            val fragment = FolderListFragment()
            val args = Bundle()
            args.putString("PATH_EXTRA", path)
            args.putBoolean("IS_FAV_EXTRA", isFavorites)
            fragment.arguments = args

            return fragment
        }
    }

    /**
     * Picks the strip colour from the segments of path. Because the path starts with "/", split
     * gives an empty first part, so "/acct/docs" becomes ["", "acct", "docs"] and parts[1] is
     * "acct". That gives my_files_blue when it equals loginParams["account"], and "/EXTERNAL/x"
     * gives purple. A path like "/SHARED/t" whose third part equals teamFolderAccount gives team
     * blue, and any other second segment gives green.
     */
    private fun updateStorageTypeBackground() {
        val appState = AppState.getInstance()
        // While busy, the storage-type strip is hidden rather than coloured.
        if (appState.isBrowsingOffline) {
            requireView().findViewById<View>(ViewIds.fileListStorageTypeView).visibility =
                View.GONE
            return
        }

        // Color the background view appropriately based on file location
        val parts = path.split("/")
        // When loginParams is null, the account match is skipped, so a user's own folder falls
        // through to the EXTERNAL check or to green.
        val loginParams = appState.loginParams
        // The SHARED-plus-home-folder check must run before the account check. A path with fewer
        // than two parts gets no colour at all.
        if (parts.size >= 3 && parts[1] == "SHARED" && parts[2] == appState.teamFolderAccount) {
            requireView().findViewById<View>(ViewIds.fileListStorageTypeView)
                .setBackgroundResource(R.color.team_folders_blue)
        } else if (parts.size >= 2) {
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

    /**
     * Called from onViewCreated and again from onSortChanged, so the sort label and arrow always
     * reflect the current AppState. Each call installs the click listeners and a text watcher
     * again.
     */
    private fun setupUtilityBar() {
        // View Type
        requireView().findViewById<ImageView>(ViewIds.utilityBarViewType)
            .setImageResource(R.drawable.ic_grid)
        requireView().findViewById<ImageView>(ViewIds.utilityBarViewType)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    callback.onViewTypeClicked()
                }
            })

        // Search Filter
        requireView().findViewById<EditText>(ViewIds.utilityBarFilter).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Every edit re-runs the filter with the whole current text, not just the changed
                // part.
                filterEntries(s.toString())
            }
        })

        // Sort Type
        requireView().findViewById<TextView>(ViewIds.utilityBarSortType)
            .setText(when (AppState.getInstance().sortKey) {
                SortKey.SORT_ALPHA -> R.string.sort_alpha
                SortKey.SORT_SIZE -> R.string.sort_size
                else -> R.string.sort_date
            })
        requireView().findViewById<TextView>(ViewIds.utilityBarSortType)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    callback.onSortTypeClicked()
                }
            })

        // Sort Order
        if (AppState.getInstance().sortOrder == SortOrder.DESCENDING) {
            // The same arrow drawable is reused for both directions. Descending is shown by
            // turning it upside down.
            requireView().findViewById<ImageView>(ViewIds.utilityBarSortOrder).rotation = 180f
        } else {
            requireView().findViewById<ImageView>(ViewIds.utilityBarSortOrder).rotation = 0f
        }
        requireView().findViewById<ImageView>(ViewIds.utilityBarSortOrder)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    callback.onSortOrderClicked()
                }
            })

        // Checkbox
        requireView().findViewById<CheckBox>(ViewIds.utilityBarCheckbox)
            .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    // Checking the box asks the host to enter edit mode. Unchecking it goes
                    // through the activity's back handling, and does nothing if the fragment has
                    // no activity.
                    if (isChecked) {
                        callback.onEditModeRequested(true);
                    } else {
                        activity?.onBackPressed();
                    }
                }
            })
    }

    /**
     * Requests the favourites list for path, then handles success and failure the same way as
     * loadFileList. A successful HTTP response is used as-is, without a meta.result check.
     */
    private fun loadFavorites() {
        val appState = AppState.getInstance()
        val serverURL = appState.serverUrl
        ApiRequests.getFavoritesList(serverURL, path, object :
            Callback<GetFavoritesListResponse> {
            override fun onResponse(
                call: Call<GetFavoritesListResponse>,
                response: Response<GetFavoritesListResponse>
            ) {
                // A failed response goes down the failure branch with an empty Throwable, so the
                // snackbar shows generic_error.
                if (!response.isSuccessful()) {
                    // onFailure runs on this same callback object, so the isAdded guard, the
                    // snackbar and the error row all live in one place.
                    this.onFailure(call, Throwable())
                    return;
                }

                // The response can arrive after the fragment is detached. requireView() would
                // throw then, so the update is skipped.
                if (isAdded) {
                    (activity as ServerActivity?)?.setLoadFailed(false)
                    // The spinner is stopped in both branches, so a pull-to-refresh never stays
                    // stuck.
                    requireView().findViewById<SwipeRefreshLayout>(ViewIds.fileListRefresh).isRefreshing =
                        false

                    // Update the list
                    updateList(
                        response.body()?.entries ?: emptyList(),
                        false
                    )
                }
            }

            // A network failure also shows a snackbar with the exception message, marks the host
            // as failed to load, and leaves a single error row.
            override fun onFailure(call: Call<GetFavoritesListResponse>, t: Throwable) {
                Timber.d("GetFileList FAILED %s", t.message)

                // this fragment has been destroyed, simply return
                if (!isAdded) {
                    return
                }

                requireView().findViewById<SwipeRefreshLayout>(ViewIds.fileListRefresh)
                    .isRefreshing = false

                // A Throwable with no message, as when the HTTP status fails, has a null message,
                // so generic_error is shown.
                val errorMsg = if (t.message.isNullOrBlank()) getString(R.string.generic_error) else t.message!!
                val root = activity?.findViewById<ViewGroup>(android.R.id.content)!!
                SnackbarHelper.make(root, 3, errorMsg).show()

                (activity as ServerActivity?)?.setLoadFailed(true)

                // Update the list
                updateList(
                    emptyList<Entry>(),
                    true
                )
            }

        })
    }

    /**
     * In offline mode, results arrive later through onFileListLoaded. Otherwise the listing comes
     * from getFileList, and both callback branches end in updateList.
     */
    private fun loadFileList() {
        val appState = AppState.getInstance()
        if (appState.isBrowsingOffline) {
            // While busy, the listing comes from OfflineFileListTask with this fragment passed in, and the
            // request below is skipped.
            OfflineFileListTask(context!!, this).execute(path)
            return
        }

        val serverURL = appState.serverUrl
        ApiRequests.getFileList(serverURL, path, object :
            Callback<GetFileListResponse> {
            override fun onResponse(
                call: Call<GetFileListResponse>,
                response: Response<GetFileListResponse>
            ) {
                // An HTTP success can still fail here when meta.result is "0". That meta message
                // is passed on, and a null or blank message shows generic_error instead.
                if (!response.isSuccessful() || response.body()?.meta?.result == "0") {
                    // For example, an HTTP 200 response carrying meta.result "0" and a message "m"
                    // shows "m" in the snackbar and leaves the error row. A null body gives a
                    // Throwable with a null message.
                    this.onFailure(call, Throwable(response.body()?.meta?.message))
                    return;
                }

                // This guard skips the update for a late response that arrives after the fragment
                // was detached.
                if (isAdded) {
                    (activity as ServerActivity?)?.setLoadFailed(false)
                    requireView().findViewById<SwipeRefreshLayout>(ViewIds.fileListRefresh).isRefreshing =
                        false

                    // Update the list
                    updateList(
                        response.body()?.entries ?: emptyList(),
                        false
                    )
                }
            }

            // Both the HTTP and meta failures routed from onResponse end here, as do transport
            // errors.
            override fun onFailure(call: Call<GetFileListResponse>, t: Throwable) {
                Timber.d("GetFileList FAILED %s", t.message)

                // this fragment has been destroyed, simply return
                if (!isAdded) {
                    return
                }

                requireView().findViewById<SwipeRefreshLayout>(ViewIds.fileListRefresh)
                    .isRefreshing = false

                // t.message!! is reached only after the isNullOrBlank check has ruled out null.
                val errorMsg = if (t.message.isNullOrBlank()) getString(R.string.generic_error) else t.message!!
                val root = activity?.findViewById<ViewGroup>(android.R.id.content)!!
                SnackbarHelper.make(root, 3, errorMsg).show()

                (activity as ServerActivity?)?.setLoadFailed(true)

                // Update the list
                updateList(
                    emptyList<Entry>(),
                    true
                )
            }

        })
    }

    /**
     * viewTypes must line up with what the adapter renders. An error gives [7], an empty list
     * gives [5], and three entries give [6, 6, 6].
     */
    private fun updateList(list: List<Entry>, isError: Boolean) {
        // Both lists are cleared first so repeated refreshes don't pile up rows.
        adapter.files.clear()
        // The files and viewTypes lists are refilled together, in the same call.
        adapter.viewTypes.clear()

        // Build the list of views for the adapter to render
        if (isError) {
            adapter.viewTypes.add(7) // error row
        } else if (list.isEmpty()) {
            adapter.viewTypes.add(5) // empty row
        } else {
            for (x in list.indices) { adapter.viewTypes.add(6) } // one file row per entry
        }

        // Render
        adapter.files.addAll(list)
        // filter() runs instead of a plain notify so the current query applies to the new entries.
        adapter.filter()
    }

    /**
     * Called before every load, from onViewCreated and from onReload in NORMAL mode. The single
     * loading row replaces whatever was shown.
     */
    private fun showLoading() {
        adapter.files.clear()
        adapter.viewTypes.clear()
        // This is a single loading row with no files. It is notified directly because filter()
        // would work from the now-empty files.
        adapter.viewTypes.add(2) // loading row
        adapter.notifyDataSetChanged()
    }

    /**
     * Called from onViewCreated, onReload and onActionModeChanged with "not PASTE", so the bar
     * follows the current action mode each time.
     */
    private fun setUtilityBarVisible(isVisible: Boolean) {
        // Hidden controls mean breadcrumbs mode, used in PASTE mode. The crumbs are rebuilt each
        // time they are shown.
        if (!isVisible) {
            requireView().findViewById<CheckBox>(ViewIds.utilityBarCheckbox).visibility = View.GONE
            requireView().findViewById<TextView>(ViewIds.utilityBarSortType).visibility = View.GONE
            requireView().findViewById<ImageView>(ViewIds.utilityBarSortOrder).visibility =
                View.GONE
            requireView().findViewById<EditText>(ViewIds.utilityBarFilter).visibility = View.GONE
            requireView().findViewById<ImageView>(ViewIds.utilityBarViewType).visibility = View.GONE

            requireView().findViewById<HorizontalScrollView>(ViewIds.utilityBarBreadcrumbs).visibility =
                View.VISIBLE
            // The crumbs are rebuilt only on the hidden branch, so they reflect the stack as it is
            // when PASTE mode is shown.
            buildBreadcrumbs()
        } else {
            requireView().findViewById<CheckBox>(ViewIds.utilityBarCheckbox).visibility =
                View.VISIBLE
            requireView().findViewById<TextView>(ViewIds.utilityBarSortType).visibility =
                View.VISIBLE
            requireView().findViewById<ImageView>(ViewIds.utilityBarSortOrder).visibility =
                View.VISIBLE
            requireView().findViewById<EditText>(ViewIds.utilityBarFilter).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(ViewIds.utilityBarViewType).visibility =
                View.VISIBLE

            requireView().findViewById<HorizontalScrollView>(ViewIds.utilityBarBreadcrumbs).visibility =
                View.GONE
        }
    }

    /**
     * Builds one clickable crumb for each page of the host's currentStack after page 0, and
     * reports clicks back through callback.onPageChanged. The host must be a ServerActivity.
     */
    private fun buildBreadcrumbs() {
        val dm = resources.displayMetrics;
        // Density is truncated, so 2.625 becomes 2 and the 8-dip padding becomes 16px rather than
        // 21.
        val dip = dm.density.toInt();

        // setOnClickListener replaces the previous listener, so rebuilding does not stack up root
        // handlers.
        requireView().findViewById<LinearLayout>(ViewIds.utilityBarBreadcrumbsRoot).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                callback.onPageChanged(1)
            }
        })

        // This keeps child 0, the root crumb, and drops every crumb from an earlier build.
        requireView().findViewById<LinearLayout>(ViewIds.utilityBarBreadcrumbsContainer).removeViews(1, requireView().findViewById<LinearLayout>(ViewIds.utilityBarBreadcrumbsContainer).childCount - 1)
        // This cast throws if the fragment is not attached to a ServerActivity.
        val ctx = context as ServerActivity
        // Page 0 is covered by the root crumb, so crumbs start at page 1.
        for (i in 1 until ctx.currentStack.size) {
            val textView = TextView(ctx)
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            params.gravity = Gravity.CENTER
            textView.layoutParams = params
            textView.isClickable = true
            textView.maxLines = 1
            textView.gravity = Gravity.CENTER
            // The tag is the child count before adding, which equals i. With three pages, crumbs
            // for pages 1 and 2 get tags 1 and 2, and clicks send 2 and 3. The root sends 1.
            textView.tag = requireView().findViewById<LinearLayout>(ViewIds.utilityBarBreadcrumbsContainer).childCount
            // FileUtils.getDisplayName turns each stacked path into the crumb's label.
            textView.text = FileUtils.getDisplayName(ctx.currentStack[i])
            // The left padding separates a crumb from the chevron of the one before it.
            textView.setPadding(8 * dip, 0, 0, 0)
            // The last crumb is the current folder, shown in the plain colour with no chevron.
            if (i == ctx.currentStack.size - 1) {
                textView.setTextColor(resources.getColor(R.color.default_icon_color))
            } else {
                textView.setTextColor(resources.getColor(R.color.fc_blue))
                textView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_chevron_right, 0)
                textView.compoundDrawablePadding = 8 * dip
            }
            textView.typeface = ResourcesCompat.getFont(ctx, R.font.inter_medium)

            textView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The tag is read at click time and unboxed as Int. It always holds the Int
                    // assigned above.
                    callback.onPageChanged(textView.tag as Int + 1)
                }
            })

            requireView().findViewById<LinearLayout>(ViewIds.utilityBarBreadcrumbsContainer).addView(textView)
        }
        // This is posted so the scroll runs after the new crumbs are laid out. Scrolling right
        // away would use the old width.
        requireView().findViewById<HorizontalScrollView>(ViewIds.utilityBarBreadcrumbs).post(object: Runnable {
            // By the time this runs, the fragment could be detached, and requireView would throw.
            override fun run() {
                requireView().findViewById<HorizontalScrollView>(ViewIds.utilityBarBreadcrumbs)
                    .fullScroll(View.FOCUS_RIGHT)
            }
        })
    }

    /**
     * Receives the result of OfflineFileListTask. The rows come only from loader.fileList, each
     * item converted with propertiesToEntry, so this path never produces the error row.
     */
    override fun onFileListLoaded(success: Boolean, loader: FileListLoader?) {
        // this fragment has been destroyed, simply return
        if (!isAdded) {
            return
        }

        (activity as ServerActivity?)?.setLoadFailed(false)
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.fileListRefresh).isRefreshing = false

        // Update the list
        val entries = ArrayList<Entry>()
        // A null loader or null list yields an empty list, so the empty row shows rather than the
        // error row.
        loader?.fileList?.forEach { entries.add(FileCloudUtils.propertiesToEntry(it)) }
        updateList(entries, false)
    }

    /**
     * Runs on pull-to-refresh and when the host asks for a reload. It picks the same load as
     * onViewCreated, based on isFavoritesView and path.
     */
    override fun onReload() {
        // PASTE mode swaps the sort and filter controls for breadcrumbs.
        setUtilityBarVisible(AppState.getInstance().actionMode != ActionMode.PASTE)

        // Outside NORMAL mode, the refresh only stops the spinner and keeps the current rows.
        if (AppState.getInstance().actionMode != ActionMode.NORMAL) {
            requireView().findViewById<SwipeRefreshLayout>(ViewIds.fileListRefresh).isRefreshing = false
            return
        }

        // The loading row replaces the current rows until the chosen load reaches updateList or
        // onFileListLoaded.
        showLoading()

        // Load list items
        if(isFavoritesView) {
            // In favourites view, only "recent" and "default" use the favourites request. Any
            // other path loads as a normal folder.
            when (path) {
                "recent" -> loadFavorites()
                "default" -> loadFavorites()
                else -> loadFileList()
            }
        } else {
            loadFileList()
        }
    }

    /**
     * Called by the filter text watcher. The query is kept on the adapter, so later filter() calls
     * from updateList and onSortChanged apply it again.
     */
    fun filterEntries(query: String?) {
        // Null clears the query.
        adapter.query = query ?: ""
        adapter.filter()
    }

    /**
     * This is built from the filtered rows, so entries hidden by the query are left out.
     */
    override fun getFolder(): FileMapList {
        // Each filtered row is converted back with entryToProperties, in the adapter's filtered
        // order.
        val fml = FileMapList()
        adapter.filtered.forEach { fml.add(FileCloudUtils.entryToProperties(it)) }
        return fml
    }

    /**
     * The utility bar is set up again so its label and arrow show the new AppState sort, and
     * filter() then rebuilds the adapter's rows.
     */
    override fun onSortChanged() {
        setupUtilityBar()
        adapter.filter()
    }

    override fun onSelectAll() {
        // This can be called before onAttach creates the adapter.
        if (!this::adapter.isInitialized) { return }

        // The global fileEntries is replaced with the filtered rows before callback.onSelectionChanged()
        // runs.
        AppState.getInstance().fileEntries.clear()
        // Each selected row goes in as properties converted from the adapter's Entry, matching the
        // format getFolder returns.
        adapter.filtered.forEach { AppState.getInstance().fileEntries.add(FileCloudUtils.entryToProperties(it)) }
        callback.onSelectionChanged()
    }

    /**
     * The host can call this while the fragment has no view. requireView would throw then, so the
     * call returns early.
     */
    override fun onActionModeChanged() {
        if (!isAdded) {
            return
        }

        // Pull-to-refresh only works in normal mode
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.fileListRefresh).isEnabled =
            AppState.getInstance().actionMode == ActionMode.NORMAL
        // PASTE mode hides the controls and rebuilds the breadcrumbs. Any other mode shows the
        // controls again.
        setUtilityBarVisible(AppState.getInstance().actionMode != ActionMode.PASTE)
        // Rows are rebound so they reflect the new action mode.
        adapter.notifyDataSetChanged()
    }

    /**
     * The context must be a ServerActivity, or the cast throws. That activity also serves as the
     * app bar's offset listener and as the callback, and the listener is added again on every
     * attach.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        (context as ServerActivity).showBackButton(true)
        // findViewById may return null here, and then no offset listener is added.
        val appBar = context.findViewById<AppBarLayout>(ViewIds.app_bar_layout)
        appBar?.addOnOffsetChangedListener(context)
        callback = context
        // The adapter is created here, before onViewCreated attaches it to the RecyclerView. Each
        // attach creates a new, empty adapter.
        adapter = FileSearchAdapter(ArrayList(), ArrayList(), callback)
    }

    /**
     * path and isFavoritesView are set here, and the load methods and updateStorageTypeBackground
     * read them later.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing PATH_EXTRA becomes "", which splits to one part, so
        // updateStorageTypeBackground leaves the background unchanged.
        path = arguments?.getString("PATH_EXTRA") ?: ""
        // A missing IS_FAV_EXTRA defaults to false.
        isFavoritesView = arguments?.getBoolean("IS_FAV_EXTRA") ?: false
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_file_list, container, false)
    }

    /**
     * Wires the refresh layout and RecyclerView, sets up the utility bar and the strip colour,
     * shows the loading row, and then starts the first load. The adapter and path already exist
     * here because onAttach and onCreate run first.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Setup the refresh view
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.fileListRefresh).setColorSchemeResources(R.color.fc_blue)
        // A pull-to-refresh goes through onReload. Outside NORMAL mode, onReload only stops the
        // spinner, and onActionModeChanged also turns pulling off.
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.fileListRefresh).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                onReload()
            }
        })

        // Setup the recycler view
        requireView().findViewById<RecyclerView>(ViewIds.fileListRecyclerview).layoutManager = LinearLayoutManager(context)
        // The adapter must be set before showLoading(), so the loading row is rendered.
        requireView().findViewById<RecyclerView>(ViewIds.fileListRecyclerview).adapter = adapter

        // Initialize the utility bar
        setUtilityBarVisible(AppState.getInstance().actionMode != ActionMode.PASTE)
        setupUtilityBar()
        // This relies on path, which onCreate sets before the view is created.
        updateStorageTypeBackground()
        // The loading row stays until a success or failure branch calls updateList.
        showLoading()

        // Load list items
        if(isFavoritesView) {
            // This makes the same choice as onReload: only "recent" and "default" use the
            // favourites request.
            when (path) {
                "recent" -> loadFavorites()
                "default" -> loadFavorites()
                else -> loadFileList()
            }
        } else {
            loadFileList()
        }
    }
}
