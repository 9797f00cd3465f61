package com.ixroren.android.menus

import com.ixroren.android.support.snackbars
import com.ixroren.android.support.views
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.ixroren.android.R
import com.ixroren.android.activity.ServerActivity
import com.ixroren.android.support.waitFor
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Lays [activity]'s window out on a phone-sized screen, so its lists make their rows. */
fun layOut(activity: Activity) {
    val d = activity.window.decorView
    d.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    d.layout(0, 0, 1080, 1920)
}

/** The row or tile of the main screen's list that shows the entry [name], if shown. */
fun row(screen: Activity, name: String): View? {
    layOut(screen)
    val title = views(screen.window.decorView).filter { it is androidx.recyclerview.widget.RecyclerView }.flatMap { views(it) }
        .firstOrNull { it.isShown && it is TextView && it.text.toString() == name } ?: return null
    var v: View = title
    while (!v.hasOnClickListeners() && v.parent is View) v = v.parent as View
    return v
}

fun waitRow(screen: Activity, name: String): View {
    waitFor(what = "the row of $name") { row(screen, name) != null }
    return row(screen, name)!!
}

/** Opens the folder [name] as a user does: a tap on its dashboard tile or list row. */
fun openFolder(screen: ServerActivity, name: String) {
    waitRow(screen, name).performClick()
}

/** The entry menu of [name] in the current folder, as its row's menu button opens it. */
fun entryMenu(screen: ServerActivity, name: String): Dialog {
    val row = waitRow(screen, name)
    var holder: View = row
    while (holder.findViewById<View>(R.id.file_cell_dots) == null) holder = holder.parent as View
    holder.findViewById<View>(R.id.file_cell_dots).performClick()
    return ShadowDialog.getLatestDialog()
}

/** The add-content sheet, as the folder's add button opens it. */
fun addContent(screen: ServerActivity): Dialog {
    screen.findViewById<View>(R.id.folder_actions_fab).performClick()
    return ShadowDialog.getLatestDialog()
}

fun tap(dialog: Dialog, id: Int): Dialog {
    dialog.findViewById<View>(id).performClick()
    return ShadowDialog.getLatestDialog()
}

/** Types [text] into the single-input dialog on top and presses its positive button. */
fun enter(text: String) {
    val dialog = ShadowDialog.getLatestDialog()
    dialog.findViewById<EditText>(R.id.dialog_input).setText(text)
    dialog.findViewById<View>(R.id.dialog_positive_action).performClick()
}

fun waitSnackbar(activity: Activity, text: Int) =
    waitFor(what = activity.getString(text)) { activity.getString(text) in snackbars(activity) }

/** The next activity [from] starts that [match]es. */
fun started(from: Activity, what: String, match: (Intent) -> Boolean): Intent {
    var found: Intent? = null
    waitFor(what = what) {
        found = found ?: generateSequence { shadowOf(from).nextStartedActivity }.firstOrNull(match)
        found != null
    }
    return found!!
}
