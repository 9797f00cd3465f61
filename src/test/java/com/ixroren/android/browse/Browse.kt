/*
 * Helpers the browse tests use to read and drive the file screen: the main pane's fragment, the
 * toolbar's title and crumbs, the list's rows, and pull to refresh. Before it is read, the list is
 * measured and laid out on a fixed 1080 by 6000 pixel frame, so RecyclerView makes child views for
 * every row that fits. Row texts and names are then read from those children. row and listed poll
 * with waitFor, because lists fill in after background loads.
 */
package com.ixroren.android.browse

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixroren.android.R
import com.ixroren.android.activity.ServerActivity
import com.ixroren.android.support.texts
import com.ixroren.android.support.waitFor

/** The page shown in the file screen's main pane. */
fun page(screen: ServerActivity): Fragment? = screen.supportFragmentManager.findFragmentById(R.id.right_fragment_container)

fun title(screen: ServerActivity) = screen.findViewById<TextView>(R.id.toolbar_title).text.toString()

/** The folder crumbs of the toolbar after its dashboard crumb. */
fun crumbs(screen: ServerActivity): List<TextView> = screen.findViewById<ViewGroup>(R.id.toolbar_breadcrumbs_container)
    .let { c -> (1 until c.childCount).map { c.getChildAt(it) as TextView } }

/** Pulls the page's list down to refresh it, as the swipe gesture ends. */
fun pullToRefresh(screen: ServerActivity) {
    // Whichever of the two ids is in the layout shown is used; firstNotNullOf throws if neither
    // is.
    val swipe = listOf(R.id.fileListRefresh, R.id.file_list_refresh).firstNotNullOf { screen.findViewById<SwipeRefreshLayout>(it) }
    // SwipeRefreshLayout gives no public access to its listener, so the mListener field is read by
    // reflection. A rename of that field in the library breaks this helper.
    val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
    (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
}

/** The file screen's list (the dashboard's or a folder's), laid out on a tall screen so every row is made. */
fun list(screen: Activity): RecyclerView? {
    val list = listOf(R.id.fileListRecyclerview, R.id.file_list_recyclerview).firstNotNullOfOrNull {
        screen.findViewById<RecyclerView>(it)
    } ?: return null
    // Exact specs force this size whatever the window is, and layout then creates and attaches the
    // row views. rows, names and row only see children that exist after this.
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 6000)
    return list
}

/** The rows of the file screen's list, each as the texts it shows. */
fun rows(screen: Activity): List<List<String>> {
    val list = list(screen) ?: return emptyList()
    // Only rows that fit inside the 6000 pixel height are included.
    return (0 until list.childCount).map { texts(list.getChildAt(it)) }
}

/** The titles of the file rows shown, in order. */
fun names(screen: Activity): List<String> {
    val list = list(screen) ?: return emptyList()
    // Rows without a file_cell_title view are left out.
    return (0 until list.childCount).mapNotNull {
        list.getChildAt(it).findViewById<TextView>(R.id.file_cell_title)?.text?.toString()
    }
}

/** The row (or dashboard tile) that shows [text]: the list item that holds it. */
fun row(screen: Activity, text: String): View {
    fun find(v: View): View? = when {
        // Only shown TextViews whose text is exactly equal match.
        v is TextView && v.isShown && v.text.toString() == text -> v
        v is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }
    var hit: View? = null
    // Each poll lays the list out again and searches it anew.
    waitFor(what = "a row showing $text") { hit = list(screen)?.let(::find); hit != null }
    var v = hit!!
    // Climbs from the matched text up to the RecyclerView's direct child, which is the item view
    // that takes clicks.
    while (v.parent !is RecyclerView) v = v.parent as View
    return v
}

/** Waits until the file screen lists [names] (in that order) and returns it. */
fun ServerActivity.listed(vararg expected: String): ServerActivity {
    // names(this) in the message is read once, before waiting, so a failure shows the list as it
    // was at the start.
    waitFor(what = "the list ${expected.toList()}, was ${names(this)}") { names(this) == expected.toList() }
    return this
}
