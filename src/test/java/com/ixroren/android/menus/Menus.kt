/*
 * Shared steps for the menu tests: signing in and opening folders, filling single-input dialogs,
 * and waiting for snackbars or started activities.
 */
package com.ixroren.android.menus

import com.ixroren.android.support.snackbars
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import com.ixroren.android.R
import com.ixroren.android.activity.ServerActivity
import com.ixroren.android.support.TestServer
import com.ixroren.android.support.signIn
import com.ixroren.android.support.waitFor
import com.ixroren.android.support.waitRow
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Opens the folder [name] as a user does: a tap on its dashboard tile or list row. */
fun openFolder(screen: ServerActivity, name: String) {
    waitRow(screen, name).performClick()
}

/** Signs alice in and opens My Files. */
fun myFiles(server: TestServer): ServerActivity {
    // The activity comes from signIn's result through get(), and the folder is then opened with a
    // tap.
    val screen = signIn(server.url).get()
    openFolder(screen, "My Files")
    return screen
}

/** Types [text] into the single-input dialog on top and presses its positive button. */
fun enter(text: String) {
    val dialog = ShadowDialog.getLatestDialog()
    // Only the latest dialog is filled in, so this must follow the tap that opened it.
    dialog.findViewById<EditText>(R.id.dialog_input).setText(text)
    dialog.findViewById<View>(R.id.dialog_positive_action).performClick()
}

/**
 * Waits until the string resource text is among the snackbars the activity shows.
 */
fun waitSnackbar(activity: Activity, text: Int) =
    waitFor(what = activity.getString(text)) { activity.getString(text) in snackbars(activity) }

/** The next activity [from] starts that [match]es. */
fun started(from: Activity, what: String, match: (Intent) -> Boolean): Intent {
    var found: Intent? = null
    waitFor(what = what) {
        // generateSequence stops at the first null, so each poll drains the started intents until
        // one matches. Intents that don't match are taken off and lost, and once an intent is
        // found, later polls keep it.
        found = found ?: generateSequence { shadowOf(from).nextStartedActivity }.firstOrNull(match)
        found != null
    }
    return found!!
}
