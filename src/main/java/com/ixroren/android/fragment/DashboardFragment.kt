/*
 * Shows the server dashboard in one RecyclerView driven by DashboardAdapter: a file list, up to
 * three recent favourites and up to three starred favourites. The adapter's viewTypes list is the
 * row layout. resetAdapterLists fills it with placeholder types, and the three request callbacks
 * in loadAllData then each replace their own section in place, finding it by a fixed index or by
 * the type 4 separator. The data lists are shared by reference with the adapter, which is rebuilt
 * on every attach. View creation and reload both reset first and then load.
 */
package com.ixroren.android.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ixroren.android.AppState
import com.ixroren.android.FileMapList
import com.ixroren.android.R
import com.ixroren.android.R.id as ViewIds
import com.ixroren.android.activity.ServerActivity
import com.ixroren.android.adapter.DashboardAdapter
import com.ixroren.android.components.SnackbarHelper
import com.ixroren.android.listener.FileClickListener
import com.ixroren.android.listener.FileOperationsListener
import com.ixroren.android.retrofit.model.Entry
import com.ixroren.android.retrofit.response.GetFavoritesListResponse
import com.ixroren.android.retrofit.response.GetFileListResponse
import com.ixroren.android.util.ApiRequests
import com.ixroren.android.util.FileCloudUtils
import com.google.android.material.appbar.AppBarLayout
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

class DashboardFragment : Fragment(), FileOperationsListener {

    /**
     * Set to the host activity in onAttach and passed into each new adapter, so row clicks reach
     * the host.
     */
    lateinit var callback: FileClickListener

    /**
     * Holds the four lists the screen is built from. The fragment changes them in place and then
     * sends the matching notify call.
     */
    lateinit var adapter: DashboardAdapter

    /**
     * Clears all data and lays out six placeholder rows, [0, 8, 3, 2, 4, 2]. Index 1 is the
     * file-list slot, index 3 the recent slot, and everything after the type 4 row the starred
     * slot. The setters below depend on this layout.
     */
    private fun resetAdapterLists() {
        adapter.viewTypes.clear()
        adapter.allFiles.clear()
        adapter.recents.clear()
        adapter.starred.clear()
        // Placeholder rows (DashboardAdapter view types); the row of type 4 separates the recent and starred sections
        adapter.viewTypes.add(0)
        adapter.viewTypes.add(8)
        adapter.viewTypes.add(3)
        adapter.viewTypes.add(2)
        adapter.viewTypes.add(4)
        adapter.viewTypes.add(2)
        // The whole list was replaced, so only a full refresh keeps the RecyclerView in step.
        adapter.notifyDataSetChanged()
    }

    /**
     * Starts three independent requests. Their responses can arrive in any order, so each setter
     * rewrites only its own section and locates it again on every call.
     */
    private fun loadAllData() {

        ApiRequests.getFileList(
            AppState.getInstance().serverUrl,
            "",
            object : Callback<GetFileListResponse> {
                override fun onResponse(
                    call: Call<GetFileListResponse>,
                    response: Response<GetFileListResponse>
                ) {

                    // The fragment may no longer be attached when the response arrives
                    if (!isAdded)
                        return

                    // A meta.result of "0" counts as failure and goes through onFailure with the server's
                    // message.
                    if (response.isSuccessful() && response.body()?.meta?.result != "0") {
                        // Only the file-list response stops the refresh spinner. The favourites
                        // responses leave it alone.
                        requireView().findViewById<SwipeRefreshLayout>(ViewIds.file_list_refresh).isRefreshing = false
                        // A missing body or entry list counts as an empty list, not as an error.
                        val fileList = response.body()?.entries ?: emptyList()
                        setFileEntries(fileList, false)

                    } else {
                        // The message is null when the body is missing, and onFailure then shows
                        // the generic error text.
                        onFailure(call, Throwable(response.body()?.meta?.message))
                    }
                }

                override fun onFailure(call: Call<GetFileListResponse>, t: Throwable) {

                    // The fragment may no longer be attached when the response arrives
                    if (!isAdded)
                        return

                    Timber.d("GetFileList FAILED %s", t.message)

                    requireView().findViewById<SwipeRefreshLayout>(ViewIds.file_list_refresh).isRefreshing = false

                    // A missing or blank server message falls back to the generic error text.
                    val message = if (t.message.isNullOrBlank()) getString(R.string.generic_error) else t.message!!
                    SnackbarHelper.make(activity?.findViewById<ViewGroup>(android.R.id.content)!!, 3, message).show()

                    // On failure the file-list row still changes, to its error type, so the
                    // placeholder does not stay visible.
                    setFileEntries(emptyList(), true)
                }
            }
        )

        ApiRequests.getFavoritesList(
            AppState.getInstance().serverUrl,
            "recent",
            object : Callback<GetFavoritesListResponse> {
                override fun onResponse(
                    call: Call<GetFavoritesListResponse>,
                    response: Response<GetFavoritesListResponse>
                ) {

                    // The fragment may no longer be attached when the response arrives
                    if (!isAdded)
                        return

                    // Only the HTTP status is checked here; meta.result is not read for
                    // favourites.
                    if (response.isSuccessful()) {
                        val recentList = response.body()?.entries ?: emptyList()
                        setRecentEntries(recentList)

                    } else {
                        // A failed favourites request ends with an empty section, shown as a
                        // single type 5 row.
                        onFailure(call, Throwable())
                    }
                }

                override fun onFailure(call: Call<GetFavoritesListResponse>, t: Throwable) {
                    Timber.d("GetFavoriteList (recent) FAILED %s", t.message)
                    setRecentEntries(emptyList())
                }
            }
        )

        ApiRequests.getFavoritesList(
            AppState.getInstance().serverUrl,
            "default",
            object : Callback<GetFavoritesListResponse> {
                override fun onResponse(
                    call: Call<GetFavoritesListResponse>,
                    response: Response<GetFavoritesListResponse>
                ) {

                    // The fragment may no longer be attached when the response arrives
                    if (!isAdded)
                        return

                    if (response.isSuccessful()) {
                        val starredList = response.body()?.entries ?: emptyList()
                        setStarredEntries(starredList)

                    } else {
                        onFailure(call, Throwable())
                    }
                }

                override fun onFailure(call: Call<GetFavoritesListResponse>, t: Throwable) {
                    Timber.d("GetFavoriteList (default) FAILED %s", t.message)
                    setStarredEntries(emptyList())
                }
            }
        )
    }

    private fun setFileEntries(fileEntries: List<Entry>, error: Boolean) {
        // Only resetAdapterLists empties allFiles, so every load must be preceded by a reset or
        // entries accumulate.
        adapter.allFiles.addAll(fileEntries)
        // Index 1 always holds the file-list row; it is swapped for type 7 on error or type 1 on
        // success.
        adapter.viewTypes.removeAt(1)
        if (error) {
            adapter.viewTypes.add(1, 7)
        } else {
            adapter.viewTypes.add(1, 1)
        }
        // The row count stays the same, so only row 1 is redrawn.
        adapter.notifyItemChanged(1)
    }

    private fun setRecentEntries(recentEntries: List<Entry>) {
        adapter.recents.addAll(recentEntries)
        // The separator's index marks the end of the recent section. Right after a reset, it is 4.
        val place = adapter.viewTypes.indexOf(4)
        // Drops whatever rows sit between index 3 and the separator, so the recent section is
        // rebuilt from scratch; indices 0 to 2 are fixed rows and must not move.
        adapter.viewTypes.subList(3, place).clear()
        // At most three recent rows are shown. For example, 5 recents give [0, 8, 3, 6, 6, 6, 4,
        // 2] before starred items arrive, and an empty list gives one row of type 5.
        val visible = if (recentEntries.size > 3) 3 else recentEntries.size
        if (visible > 0) {
            // Each insert goes in at index 3 and pushes the earlier ones down. All are type 6, so
            // their order does not matter.
            for (i in 0 until visible) adapter.viewTypes.add(3, 6)
        } else {
            adapter.viewTypes.add(3, 5)
        }
        // Traced for 5 recents after a reset: place was 4, so one row is reported removed at 3.
        // The separator then sits at 6, so three rows are reported inserted at 3.
        adapter.notifyItemRangeRemoved(3, place - 3)
        adapter.notifyItemRangeInserted(3, adapter.viewTypes.indexOf(4) - 3)
    }

    private fun setStarredEntries(starredEntries: List<Entry>) {
        adapter.starred.addAll(starredEntries)
        // The starred section is everything after the separator row, so its start is found through
        // indexOf(4). This works whichever of the two favourites responses arrives first.
        val start = adapter.viewTypes.indexOf(4) + 1
        // For [0, 8, 3, 6, 6, 6, 4, 2], start is 7 and end is 8, so the single placeholder is
        // removed. Three starred entries then give [0, 8, 3, 6, 6, 6, 4, 6, 6, 6].
        val end = adapter.viewTypes.size
        adapter.viewTypes.subList(start, end).clear()
        val visible = if (starredEntries.size > 3) 3 else starredEntries.size
        if (visible > 0) {
            for (i in 0 until visible) adapter.viewTypes.add(start, 6)
        } else {
            adapter.viewTypes.add(start, 5)
        }
        // Removals are reported before insertions, both from the same start, in the same order the
        // list was changed.
        adapter.notifyItemRangeRemoved(start, end - start)
        adapter.notifyItemRangeInserted(start, adapter.viewTypes.size - start)
    }

    /**
     * Pull-to-refresh calls this too. The reset must come before loading, because the setters
     * expect the placeholder layout.
     */
    override fun onReload() {
        resetAdapterLists()
        loadAllData()
    }

    override fun onSortChanged() {

    }

    override fun onSelectAll() {

    }

    override fun onActionModeChanged() {
        // Redraws every row through the RecyclerView's current adapter. requireView throws if the
        // fragment has no view.
        requireView().findViewById<RecyclerView>(ViewIds.file_list_recyclerview).adapter?.notifyDataSetChanged()
    }

    /**
     * Only recents and starred entries are returned, in that order; allFiles is not included.
     */
    override fun getFolder(): FileMapList {

        val folder = FileMapList()

        for (entry in adapter.recents) {
            folder.add(FileCloudUtils.entryToProperties(entry))
        }

        for (entry in adapter.starred) {
            folder.add(FileCloudUtils.entryToProperties(entry))
        }

        return folder
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The host must be a ServerActivity that also implements AppBarLayout.OnOffsetChangedListener and
        // FileClickListener; any other host throws ClassCastException here.
        val serverActivity = context as ServerActivity

        // The host itself is the offset listener, and it is removed while this fragment is
        // attached.
        serverActivity.findViewById<AppBarLayout>(ViewIds.app_bar_layout)?.removeOnOffsetChangedListener(context)
        serverActivity.showBackButton(false)
        callback = context

        // These lists are handed to the adapter by reference, which is why the fragment can change
        // adapter.viewTypes and the data lists directly.
        val viewTypes: ArrayList<Int> = ArrayList()
        val allFiles: ArrayList<Entry> = ArrayList()
        val recents: ArrayList<Entry> = ArrayList()
        val starred: ArrayList<Entry> = ArrayList()

        // A new adapter with empty lists is built on every attach, so rows from an earlier
        // attachment are not kept.
        adapter = DashboardAdapter(
            viewTypes,
            allFiles,
            recents,
            starred,
            callback
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_dashboard, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The file-list callbacks stop this same SwipeRefreshLayout.
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.file_list_refresh).setColorSchemeResources(R.color.fc_blue)
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.file_list_refresh).setOnRefreshListener {
            onReload()
        }

        val recyclerView = requireView().findViewById<RecyclerView>(ViewIds.file_list_recyclerview)
        // The adapter comes from onAttach, which runs before the view is created.
        recyclerView.adapter = adapter
        recyclerView.isNestedScrollingEnabled = false

        // The placeholder rows must exist before any response arrives, because the setters find
        // their sections by index 1, index 3 and the separator.
        resetAdapterLists()
        loadAllData()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Takes no arguments. The dashboard always requests from AppState's server URL.
         */
        @JvmStatic
        fun newInstance() = DashboardFragment()
    }
}
