/*
 * Helpers for share-link tests that work beside the app rather than through it. makeShare drives
 * the server's share endpoints with its own HTTP calls, openShareLink hands the resulting link to
 * the app the way another app would, and row looks for a file in the opened share's list.
 * makeShare has to run before openShareLink, since only the server hands out the link.
 */
package com.ixroren.android.sharelink

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixroren.android.R
import com.ixroren.android.activity.ShareDisplayActivity
import com.ixroren.android.support.TestServer
import com.ixroren.android.support.texts
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Makes a public share of [path] as alice through the server's share API (what the app's share screen sends), with
 * [password] when not empty and upload-only when [uploadOnly]; returns the share link the server hands out.
 */
fun makeShare(server: TestServer, path: String, password: String = "", uploadOnly: Boolean = false, maxDownloads: Int = 0): String {
    // Each makeShare logs in anew; the session is the name=value part of the first Set-Cookie, and
    // it is passed to every later call.
    val sid = call(server, "core/loginguest", "", "userid" to "alice", "password" to "secret").second
    val made = call(server, "app/websharepro/quickshare", sid, "sharelocation" to path).first
    // The share id is the first shareid element of the quickshare answer; without one the test
    // fails with that answer and the session in the message.
    val id = Regex("<shareid>(.*?)</shareid>").find(made)?.groupValues?.get(1) ?: throw AssertionError("no share: $made ($sid)")
    // Password and download limit go in one updateshare call, made only when either differs from
    // its default.
    if (password.isNotEmpty() || maxDownloads > 0)
        call(server, "app/websharepro/updateshare", sid, "shareid" to id, "sharepassword" to password, "maxdownload" to "$maxDownloads")
    // Upload-only turns plain public access off and public upload-only on.
    if (uploadOnly) call(server, "app/websharepro/setallowpublicaccess", sid, "shareid" to id, "allowpublicaccess" to "0",
        "allowpublicuploadonly" to "1")
    val shares = call(server, "core/getshareforpath", sid, "path" to path).first
    // The URL comes back XML-escaped, so &amp; is turned back into & to give a usable link; !!
    // fails the test if no shareurl is present.
    return Regex("<shareurl>(.*?)</shareurl>").find(shares)!!.groupValues[1].replace("&amp;", "&")
}

/** POSTs a form to the server (apart from the app's cookie store); gives the answer and the session cookie it set (or [cookie]). */
private fun call(server: TestServer, endpoint: String, cookie: String, vararg form: Pair<String, String>): Pair<String, String> {
    val body = FormBody.Builder().apply { form.forEach { add(it.first, it.second) } }.build()
    // A fresh client is made for each call with no cookie jar, so the Cookie header is the only
    // session carried; it is left out when empty.
    val request = Request.Builder().url("${server.url}/$endpoint").post(body).apply { if (cookie.isNotEmpty()) header("Cookie", cookie) }
    // use closes the response once the body is read; when the server sets no cookie, the one
    // passed in is returned, so the session carries through.
    OkHttpClient().newCall(request.build()).execute().use { answer ->
        return answer.body!!.string() to (answer.headers("Set-Cookie").firstOrNull()?.substringBefore(";") ?: cookie)
    }
}

/** Opens [link] as another app does (a VIEW intent of "sharelink:" + link) in the activity the manifest names for it. */
fun openShareLink(link: String): ShareDisplayActivity {
    val app = RuntimeEnvironment.getApplication()
    val view = Intent(Intent.ACTION_VIEW, Uri.parse("sharelink:$link")).addCategory(Intent.CATEGORY_BROWSABLE)
    // Resolving first makes the test fail unless the manifest registers a browsable activity for
    // the sharelink scheme.
    val found = app.packageManager.resolveActivity(view, 0) ?: throw AssertionError("no activity takes $view")
    view.setClassName(found.activityInfo.packageName, found.activityInfo.name)
    // setup() takes the activity through create, start and resume, so it has acted on the intent
    // before it is returned.
    return Robolectric.buildActivity(ShareDisplayActivity::class.java, view).setup().get()
}

/** The row of the share's file list that shows [name], if on screen. */
fun row(activity: Activity, name: String): View? {
    val list = activity.findViewById<RecyclerView>(R.id.fragment_filelist_recyclerview) ?: return null
    // Only attached children are searched, so a row the list has not bound counts as absent.
    if (!list.isShown) return null
    return (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { name in texts(it) }
}

