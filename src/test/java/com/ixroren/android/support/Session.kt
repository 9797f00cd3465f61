/*
 * Walks through sign-in as a user does under Robolectric. The start screen takes the server
 * address, the account form comes up as the top fragment, and Log in queues the intent for the
 * file screen. Each click is followed by waitFor, which runs the main looper where network answers
 * land, so the next step finds the view it needs. nextStarted drains the activity's queued intents
 * until one names the wanted class, and signIn builds that activity itself, because Robolectric
 * only records an activity start. The calls have to run in order: openAccountForm, then
 * submitLogin, then nextStarted.
 */
package com.ixroren.android.support

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import com.ixroren.android.R
import com.ixroren.android.activity.MainActivity
import com.ixroren.android.activity.ServerActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Types the server address on the start screen and opens the account form, as a user does. */
fun openAccountForm(main: MainActivity, serverUrl: String) {
    main.findViewById<EditText>(R.id.start_server_input).setText(serverUrl)
    main.findViewById<View>(R.id.start_continue_button).performClick()
    waitFor(what = "the account form") { topFragmentView(main)?.findViewById<View>(R.id.loginButton) != null }
}

/** Fills the account form and presses Log in. */
fun submitLogin(main: MainActivity, user: String, password: String) {
    // The non-null assertion holds because openAccountForm waited for the form fragment's view.
    val form = topFragmentView(main)!!
    form.findViewById<EditText>(R.id.accountInput).setText(user)
    form.findViewById<EditText>(R.id.accountInputPassword).setText(password)
    form.findViewById<View>(R.id.loginButton).performClick()
}

/**
 * Takes the last fragment the manager lists as the one on top; this is null when there are no
 * fragments or the top one has no view yet.
 */
fun topFragmentView(activity: FragmentActivity): View? =
    activity.supportFragmentManager.fragments.lastOrNull()?.view

/** Waits for [from] to start [cls] and returns that intent. */
fun <T : Activity> nextStarted(from: Activity, cls: Class<T>, what: String = cls.simpleName): Intent {
    var intent: Intent? = null
    waitFor(what = what) {
        // Each turn pops one queued intent and discards it if it names another class. Once a match
        // is found, the elvis keeps it even when later pops give null.
        intent = shadowOf(from).nextStartedActivity?.takeIf { it.component?.className == cls.name } ?: intent
        intent != null
    }
    return intent!!
}

/**
 * Signs [user] in on the server the way a user does (start screen, account form, Log in) and brings up the main
 * file screen that the sign-in opens, with its first listing loaded.
 */
fun signIn(serverUrl: String, user: String = "alice", password: String = "secret"): ActivityController<ServerActivity> {
    val main = launchApp().get()
    openAccountForm(main, serverUrl)
    submitLogin(main, user, password)
    val intent = nextStarted(main, ServerActivity::class.java, "the main file screen")
    val controller = Robolectric.buildActivity(ServerActivity::class.java, intent).setup()
    waitFor(what = "the first listing") { controller.get().supportFragmentManager.fragments.isNotEmpty() }
    return controller
}
