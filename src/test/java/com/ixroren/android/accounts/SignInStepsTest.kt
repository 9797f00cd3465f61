/*
 * Drives sign-ins that need a second step through the real activities and dialogs, against a local
 * test server seeded with three accounts. Most tests open the account form, submit credentials,
 * then answer what the server asks for: a two-factor code, a security question, a single sign-on
 * page in a web view, a mailed device code, or a password reset. Dialogs are found by polling
 * Robolectric's list of shown dialogs. Dialogs counted before a step are skipped, so a re-asked
 * prompt is not mistaken for the first one. Success is judged by the next started ServerActivity
 * and by the account saved in preferences.
 */
package com.ixroren.android.accounts

import android.app.Dialog
import android.content.Context
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.EditText
import com.ixroren.android.AccountInfo
import com.ixroren.android.PreferenceStore
import com.ixroren.android.PropertyMap
import com.ixroren.android.R
import com.ixroren.android.activity.MainActivity
import com.ixroren.android.activity.ServerActivity
import com.ixroren.android.fileops.LoginManager
import com.ixroren.android.fragment.SSOFragment
import com.ixroren.android.support.TestServer
import com.ixroren.android.support.closeSnackbar
import com.ixroren.android.support.launchApp
import com.ixroren.android.support.nextStarted
import com.ixroren.android.support.openAccountForm
import com.ixroren.android.support.submitLogin
import com.ixroren.android.support.topFragmentView
import com.ixroren.android.support.waitFor
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Sign-in with a second step: two-factor code, security question, single sign-on, device code, forgot password. */
@RunWith(RobolectricTestRunner::class)
class SignInStepsTest {
    /**
     * One account per line with colon-separated fields. The tests below rely on the second
     * account's fourth field being its two-factor code, and on the third account's last two fields
     * being its security question and answer.
     */
    @get:Rule val server = TestServer(
        "alice:secret:alice@example.com\ncarol:pass2:carol@example.com:482913\nbob:pw:bob@example.com::What is your pet?:rex\n")
    /**
     * A getter, so each use reads the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Waits for a dialog holding view [id] shown after the first [after] dialogs. */
    private fun dialogWith(id: Int, after: Int): Dialog {
        // Assigned inside the polling lambda, so a var outside it carries the match out.
        var found: Dialog? = null
        waitFor(what = "a dialog with ${app.resources.getResourceEntryName(id)}") {
            // drop(after) ignores dialogs shown before this step, and among the rest the newest
            // one still showing that contains id wins. For example, with after = 2 only the third
            // or a later dialog can match.
            found = ShadowDialog.getShownDialogs().drop(after).lastOrNull { it.isShowing && it.findViewById<View>(id) != null }
            found != null
        }
        // Non-null once the wait's condition has held.
        return found!!
    }

    private fun typeInDialog(dialog: Dialog, text: String) {
        // Every code, account name and reset request in these tests goes through this shared
        // single-input layout, then its positive action.
        dialog.findViewById<EditText>(R.id.dialog_input).setText(text)
        dialog.findViewById<View>(R.id.dialog_positive_action).performClick()
    }

    /**
     * Launches a fresh app and opens the account form for url, which defaults to the test server's
     * address.
     */
    private fun form(url: String = server.url): MainActivity = launchApp().get().also { openAccountForm(it, url) }

    @Test
    fun twoFactorCodeIsAskedAgainWhenWrong() {
        val main = form()
        submitLogin(main, "carol", "pass2")
        val first = dialogWith(R.id.dialog_input, 0)
        // Counted before the wrong code is sent, so the re-asked prompt is only looked for among
        // dialogs shown after this point.
        val seen = ShadowDialog.getShownDialogs().size
        typeInDialog(first, "111111")
        waitFor(what = "the wrong-code toast") { ShadowToast.showedToast(app.getString(R.string.incorrect_2fa_code)) }
        // 482913 is the code this account has in the server's seed data.
        typeInDialog(dialogWith(R.id.dialog_input, seen), "482913")
        nextStarted(main, ServerActivity::class.java)
        assertEquals("carol", savedSignIn()!!.account)
    }

    @Test
    fun wrongCodeIsToldToASignInThatIsNotAScreen() {
        val main = launchApp().get()
        val results = mutableListOf<Boolean>()
        // The listener keeps only the success flag of each result it is given.
        LoginManager(main).apply { listener = LoginManager.LoginListener { ok, _, _ -> results += ok } }
            .login(PropertyMap().apply { put("server", server.url); put("account", "carol"); put("password", "pass2") })
        val first = dialogWith(R.id.dialog_input, 0)
        val seen = ShadowDialog.getShownDialogs().size
        typeInDialog(first, "111111")
        waitFor(what = "the wrong-code toast") { ShadowToast.showedToast(app.getString(R.string.incorrect_2fa_code)) }
        typeInDialog(dialogWith(R.id.dialog_input, seen), "482913")
        waitFor(what = "the sign-in result") { results.isNotEmpty() }
        // Exactly one call, and it reports success: the wrong code must not end the sign-in with a
        // failure callback.
        assertEquals(listOf(true), results)
    }

    @Test
    fun securityQuestionIsAnsweredFromTheSavedAccount() {
        // remoteans holds the answer to the security question the server sets for this account.
        val account = AccountInfo(PropertyMap().apply {
            put("account", "bob"); put("server", server.url); put("password", "pw"); put("remoteans", "rex")
        })
        // Storing the serialized account under the key the app reads makes the next launch sign in
        // by itself.
        PreferenceStore(app, app.getSharedPreferences("Wexfgearq", Context.MODE_PRIVATE)).edit()
            .putString("MAIN_ACCOUNT_PREF_KEY", account.serialize()).apply()
        // Reaching ServerActivity with nothing typed shows that the stored answer met the
        // question.
        nextStarted(launchApp().get(), ServerActivity::class.java)
    }

    @Test
    fun formSignInTellsWhichQuestionWantsAnAnswer() {
        val main = form()
        submitLogin(main, "bob", "pw")
        // Without a stored answer, the form reports the server's question text in the message bar.
        waitMessageBar(main, "Remote answer for question [What is your pet?] needed!")
    }

    private fun ssoPage(main: MainActivity, count: Int): WebView {
        // Waits until exactly count SSOFragments have a view. A call with 2 therefore waits for a
        // newly pushed page rather than returning the first one.
        waitFor(what = "the single sign-on page") { main.supportFragmentManager.fragments.count { it is SSOFragment && it.view != null } == count }
        return main.supportFragmentManager.fragments.last { it is SSOFragment }.requireView().findViewById(R.id.sso_webview)
    }

    /** The page's part: it leaves [cookies] in the web view and finishes loading. */
    private fun pageLeaves(web: WebView, cookies: List<String>) {
        // Cookies are set against the URL the web view last loaded, which is the URL the app will
        // look them up under.
        val url = shadowOf(web).lastLoadedUrl
        cookies.forEach { CookieManager.getInstance().setCookie(url, it) }
        // Calling the web view client's onPageFinished directly runs the app's cookie check, as a
        // finished page load would.
        shadowOf(web).webViewClient.onPageFinished(web, url)
    }

    @Test
    fun singleSignOnSavesTheAccountAndOpensTheFileScreen() {
        val main = form()
        topFragmentView(main)!!.findViewById<View>(R.id.ssoButton).performClick()
        val web = ssoPage(main, 1)
        val page = "${server.url}/auth/samlsso.php"
        assertEquals(page, shadowOf(web).lastLoadedUrl)
        // Signing in over HTTP with OkHttp yields the Set-Cookie headers that a browser on that
        // page would have kept.
        val signedIn = OkHttpClient().newCall(Request.Builder().url(page)
            .post(FormBody.Builder().add("username", "alice").add("password", "secret").build()).build()).execute()
        pageLeaves(web, signedIn.headers("Set-Cookie"))

        nextStarted(main, ServerActivity::class.java)
        assertEquals("alice", savedSignIn()!!.account)
        // The saved account is marked with the SSO account type.
        assertEquals("SSO", savedSignIn()!!.toMap()["accounttype"])
    }

    @Test
    fun expiredSingleSignOnAsksOnTheSamePageAgain() {
        val main = form()
        topFragmentView(main)!!.findViewById<View>(R.id.ssoButton).performClick()
        // These cookies name the user but carry values the server did not issue for a current
        // sign-in, which, per the next assertion, leads to the expired message.
        pageLeaves(ssoPage(main, 1), listOf("tonido-login-user=alice", "tonido-login-seed=old", "tonido-login-hash=gone"))

        waitMessageBar(main, app.getString(R.string.sso_login_expired))
        // A second SSO page is pushed, and it loads the same sign-on address again.
        assertEquals("${server.url}/auth/samlsso.php", shadowOf(ssoPage(main, 2)).lastLoadedUrl)
    }

    @Test
    fun deviceAccessIsRequestedThenSignedInWithTheMailedCode() {
        val main = form()
        val addAccount = topFragmentView(main)!!.findViewById<View>(R.id.addAccountButton)
        addAccount.performClick()
        typeInDialog(dialogWith(R.id.dialog_input, 0), "nobody")
        // The rejection message embeds the server's reason as a format argument.
        waitMessageBar(main, app.getString(R.string.add_account_dca_request_rejected, "Unknown account"))

        val seen = ShadowDialog.getShownDialogs().size
        addAccount.performClick()
        typeInDialog(dialogWith(R.id.dialog_input, seen), "alice")
        // The code prompt is a separate layout with its own input and submit button, looked for
        // only among dialogs shown after the count taken above.
        val codeDialog = dialogWith(R.id.dca_code_input, seen)
        // Mail is appended to outbox.txt in the server's data folder, and the digits after the
        // first "Code: " are the code. For example, a line reading "Code: 123456" yields 123456.
        val code = Regex("Code: (\\d+)").find(File(server.data, "outbox.txt").readText())!!.groupValues[1]
        codeDialog.findViewById<EditText>(R.id.dca_code_input).setText(code)
        codeDialog.findViewById<View>(R.id.dca_code_submit).performClick()

        nextStarted(main, ServerActivity::class.java)
        // The mailed code is kept on the saved account as its device code token.
        assertEquals(code, savedSignIn()!!.toMap()["devicecodetoken"])
    }

    @Test
    fun theCodeDialogIsAskedAgainAfterTheDeviceTurns() {
        val launched = launchApp()
        openAccountForm(launched.get(), server.url)
        topFragmentView(launched.get())!!.findViewById<View>(R.id.addAccountButton).performClick()
        typeInDialog(dialogWith(R.id.dialog_input, 0), "alice")
        // Only waited for, to be sure the code prompt is up before the device turns.
        dialogWith(R.id.dca_code_input, 0)
        val seen = ShadowDialog.getShownDialogs().size
        // recreate destroys and rebuilds the activity as a rotation would. The new instance must
        // show the code prompt again, so it is looked for only after the count taken before.
        launched.recreate()
        val codeDialog = dialogWith(R.id.dca_code_input, seen)
        val code = Regex("Code: (\\d+)").find(File(server.data, "outbox.txt").readText())!!.groupValues[1]
        codeDialog.findViewById<EditText>(R.id.dca_code_input).setText(code)
        codeDialog.findViewById<View>(R.id.dca_code_submit).performClick()
        nextStarted(launched.get(), ServerActivity::class.java)
        assertEquals(code, savedSignIn()!!.toMap()["devicecodetoken"])
    }

    @Test
    fun forgotPasswordMailsAResetOrTellsWhyNot() {
        val main = form()
        val form = topFragmentView(main)!!
        // The trailing space checks that the name offered in the reset dialog is trimmed.
        form.findViewById<EditText>(R.id.accountInput).setText("alice ")
        form.findViewById<View>(R.id.forgotPasswordText).performClick()
        val dialog = dialogWith(R.id.dialog_input, 0)
        assertEquals("alice", dialog.findViewById<EditText>(R.id.dialog_input).text.toString())
        typeInDialog(dialog, "alice")
        waitMessageBar(main, app.getString(R.string.forgot_password_confirmation))
        // The reset mail goes to the address on file for the account.
        assertTrue(File(server.data, "outbox.txt").readText().contains("To: alice@example.com\nSubject: Password reset"))
        // Closing the confirmation keeps it from satisfying a later wait for a message.
        closeSnackbar(main, app.getString(R.string.forgot_password_confirmation))

        val seen = ShadowDialog.getShownDialogs().size
        form.findViewById<View>(R.id.forgotPasswordText).performClick()
        typeInDialog(dialogWith(R.id.dialog_input, seen), "nobody")
        // An unknown account gets the server's own error text.
        waitMessageBar(main, "No such account")
    }
}
