/*
 * Tests the app's documents provider through the ContentResolver, making the same calls the system
 * picker makes, against a TestServer. saveAccount logs an account in from a managed-configuration
 * Bundle and reports whether the roots Uri was notified. rootId and children replay the picker's
 * order: the roots, then the root document, then listings that first answer with EXTRA_LOADING and
 * notify their Uri once the rows are ready. The tests then check the roots shown, hiding them
 * under a PIN lock, refusal messages in EXTRA_INFO, a stopped server, a lost session, and reading
 * and writing server files.
 */
package com.ixroren.android.provider

import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Root
import android.view.View
import android.content.Context
import com.ixroren.android.AccountInfo
import com.ixroren.android.CookieHolder
import com.ixroren.android.PreferenceStore
import com.ixroren.android.PropertyMap
import com.ixroren.android.activity.SettingsActivity
import com.ixroren.android.R
import com.ixroren.android.support.TestServer
import com.ixroren.android.support.choosePin
import com.ixroren.android.support.launchApp
import com.ixroren.android.support.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream

/** Other apps reach the server's files through the system picker, which calls the app's document provider. */
@RunWith(RobolectricTestRunner::class)
class DocProviderTest {
    @get:Rule
    val server = TestServer()

    private val app = RuntimeEnvironment.getApplication()
    private val resolver = app.contentResolver
    /**
     * Every Uri below is built on this one authority, so the queries and the observers all address
     * the same provider.
     */
    private val authority = "${app.packageName}.documents"
    private val rootsUri = DocumentsContract.buildRootsUri(authority)

    /** Saves alice's account as the app does for a managed configuration; true once pickers were told the roots changed. */
    private fun saveAccount(): Boolean {
        var told = false
        // The observer is registered before the app launches so the roots notification can't come
        // before it. Passing false means only a change to the roots Uri itself counts.
        resolver.registerContentObserver(rootsUri, false, observer { told = true })
        val main = launchApp(Bundle().apply {
            putString("account", "alice"); putString("server", server.url); putString("password", "secret")
        }).get()
        // The main activity starting another activity is taken as the login being done. Only then
        // is told read.
        waitFor(what = "the app's login") { shadowOf(main).peekNextStartedActivity() != null }
        return told
    }

    private fun observer(onChange: () -> Unit) = object : ContentObserver(null) {
        // selfChange is ignored; any change just runs the callback.
        override fun onChange(selfChange: Boolean) = onChange()
    }

    /** A query in the form pickers use (a provider of documents refuses the older one). */
    private fun query(uri: Uri) = resolver.query(uri, null, null as Bundle?, null)!!

    /** The picker's first steps: the roots, then the document of the root, which is the account's top folder. */
    private fun rootId() = query(rootsUri).use {
        // moveToFirst must succeed, so at least one root is present. Its document is then queried
        // and closed, as the picker does before it lists anything.
        assertTrue(it.moveToFirst()); it.getString(it.getColumnIndexOrThrow(Root.COLUMN_DOCUMENT_ID))
    }.also { query(doc(it)).close() }

    /** A folder as the picker lists it: a loading answer first, then, once the provider says it changed, the rows. */
    private fun children(id: String): Cursor {
        val uri = DocumentsContract.buildChildDocumentsUri(authority, id)
        // The observer is registered before the first query, so a notification sent right after
        // that query is still caught.
        var changed = false
        val watch = observer { changed = true }
        resolver.registerContentObserver(uri, false, watch)
        // The first answer must say it is still loading; its rows are not read.
        query(uri).use { assertTrue(it.extras.getBoolean(DocumentsContract.EXTRA_LOADING)) }
        waitFor(what = "the listing of $id") { changed }
        // Unregistering stops later changes from touching a flag that is no longer read. The
        // caller must close the cursor returned by the second query.
        resolver.unregisterContentObserver(watch)
        return query(uri)
    }

    /**
     * Rows are read from the cursor's current position until moveToNext fails. A fresh cursor
     * starts before the first row, so it yields every row.
     */
    private fun Cursor.column(name: String) = generateSequence { if (moveToNext()) getString(getColumnIndexOrThrow(name)) else null }.toList()

    private fun doc(id: String) = DocumentsContract.buildDocumentUri(authority, id)

    @Test
    fun pickerShowsTheSavedAccountAsARootAndBrowsesItsFolders() {
        server.file("alice", "docs").mkdirs()
        server.file("alice", "notes.txt").writeText("hello")
        assertTrue("pickers told of the new account", saveAccount())

        query(rootsUri).use {
            assertEquals(1, it.count)
            it.moveToFirst()
            assertEquals(app.getString(R.string.app_name) + " (alice)", it.getString(it.getColumnIndexOrThrow(Root.COLUMN_TITLE)))
            assertEquals(server.url, it.getString(it.getColumnIndexOrThrow(Root.COLUMN_SUMMARY)))
        }
        val root = rootId()
        query(doc(root)).use {
            it.moveToFirst()
            assertEquals("alice", it.getString(it.getColumnIndexOrThrow(Document.COLUMN_DISPLAY_NAME)))
        }
        // The root's children are three fixed entries, not the server's folders.
        assertEquals(listOf("My Files", "Shared with me", "Team Folders"), children(root).use { it.column(Document.COLUMN_DISPLAY_NAME) })
        children("/alice").use {
            // Document ids are server paths, and the folder docs is listed before the file.
            assertEquals(listOf("/alice/docs", "/alice/notes.txt"), it.column(Document.COLUMN_DOCUMENT_ID))
            it.moveToLast()
            assertEquals("text/plain", it.getString(it.getColumnIndexOrThrow(Document.COLUMN_MIME_TYPE)))
            // 5 is the byte length of "hello".
            assertEquals(5L, it.getLong(it.getColumnIndexOrThrow(Document.COLUMN_SIZE)))
        }
    }

    @Test
    fun rootsHideWhileTheAppIsLockedAndOtherAppsAreNotAllowed() {
        saveAccount()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // After a PIN is chosen, the root is still listed because other apps remain allowed.
        choosePin(settings, "2468")
        assertEquals("locked, other apps still allowed", 1, query(rootsUri).use { it.count })

        // Switching off access for other apps while locked empties the roots, and EXTRA_INFO says
        // why.
        settings.findViewById<View>(R.id.settings_integration).performClick()
        query(rootsUri).use {
            assertEquals(0, it.count)
            assertTrue(it.extras.getString(DocumentsContract.EXTRA_INFO)!!.contains("Pin lock"))
        }
    }

    @Test
    fun refusalsShowAMessageInsteadOfFiles() {
        saveAccount()
        val root = rootId()
        val users = File(server.data, "users.txt")
        // Each call runs a fresh listing, so every rewrite of users.txt is read anew.
        fun info() = children(root).use { it.extras.getString(DocumentsContract.EXTRA_INFO) ?: "" }

        // A password that differs from the stored one gives the stored-password message.
        users.writeText("alice:changed\n")
        assertTrue(info().contains("stored password"))
        // A line with more fields gives the two-factor message.
        users.writeText("alice:secret:alice@example.com:123456\n")
        assertTrue(info().contains("two factor"))
        users.writeText("alice:secret\n")
        File(server.data, "rmc").mkdirs()
        // With the plain password back, an entry under rmc for the account gives the disallowed
        // message.
        File(server.data, "rmc/alice.txt").writeText("10001\n")
        assertTrue(info().contains("disallowed"))
    }

    @Test
    fun aStaleSingleSignOnShowsTheMessage() {
        // A single sign-on account whose cookies the server no longer accepts.
        val sso = AccountInfo(PropertyMap().apply {
            put("account", "alice"); put("server", server.url); put("OS", "TONIDO_CLOUD"); put("accounttype", "SSO"); put("ssocookies", "tonido-login-user=alice;tonido-login-hash=gone")
        })
        // The account is written straight into preferences under the main account key, with no
        // login, so the provider first meets it when listing.
        PreferenceStore(app, app.getSharedPreferences("Wexfgearq", Context.MODE_PRIVATE)).edit().putString("MAIN_ACCOUNT_PREF_KEY", sso.serialize()).apply()
        assertTrue(children(rootId()).use { it.extras.getString(DocumentsContract.EXTRA_INFO) ?: "" }.contains("stored password"))
    }

    @Test
    fun listingEndsWhenTheServerIsGone() {
        saveAccount()
        val root = rootId()
        children(root).close()
        (TestServer::class.java.getDeclaredField("server").apply { isAccessible = true }.get(server) as stubserver.FileServer).stop()
        children("/alice").use { assertFalse(it.extras.getBoolean(DocumentsContract.EXTRA_LOADING)) }
    }

    @Test
    fun listingLogsInAgainWhenTheSessionIsGone() {
        server.file("alice", "docs/a.txt").apply { parentFile!!.mkdirs(); writeText("a") }
        saveAccount()
        children(rootId()).close()
        // as the app does on each resume
        CookieHolder.getInstance().cookieManager.cookieStore.removeAll()
        // With every cookie gone, the folder is still listed, so the provider signs in again on
        // its own.
        assertEquals(listOf("/alice/docs/a.txt"), children("/alice/docs").use { it.column(Document.COLUMN_DOCUMENT_ID) })
    }

    @Test
    fun anotherAppOpensAServerFile() {
        server.file("alice", "notes.txt").apply { parentFile!!.mkdirs(); writeText("hello") }
        saveAccount()
        rootId()
        // the picker may reopen the folder it showed last, before any listing of the top folder
        assertEquals(listOf("/alice/notes.txt"), children("/alice").use { it.column(Document.COLUMN_DOCUMENT_ID) })
        val text = resolver.openFileDescriptor(doc("/alice/notes.txt"), "r")!!.use { FileInputStream(it.fileDescriptor).reader().readText() }
        assertEquals("hello", text)
        // Opening a file that is not on the server must throw FileNotFoundException rather than
        // return a descriptor.
        assertThrows(FileNotFoundException::class.java) { resolver.openFileDescriptor(doc("/alice/gone.txt"), "r") }
    }

    @Test
    fun anotherAppSavesANewOrEditedFileOntoTheServer() {
        server.file("alice", "notes.txt").apply { parentFile!!.mkdirs(); writeText("hello world") }
        saveAccount()
        children(rootId()).close()
        children("/alice").close()
        val uri = DocumentsContract.createDocument(resolver, doc("/alice"), "application/octet-stream", "scan.bin")!!
        // The new document's id is the parent's path plus the given name.
        assertEquals("/alice/scan.bin", DocumentsContract.getDocumentId(uri))
        // 2,621,440 bytes is 2.5 MiB. The values repeat every 251 bytes, a period that never lines
        // up with a power-of-two boundary, so a chunk written at the wrong offset changes the
        // file.
        val bytes = ByteArray(2_621_440) { (it % 251).toByte() }
        resolver.openFileDescriptor(uri, "w")!!.use { FileOutputStream(it.fileDescriptor).write(bytes) }
        waitFor(what = "the upload") { server.file("alice", "scan.bin").length() == bytes.size.toLong() }
        assertTrue("sent in chunks at their offsets", bytes.contentEquals(server.file("alice", "scan.bin").readBytes()))
        assertThrows(IllegalArgumentException::class.java) {
            // A name holding "../" is refused with IllegalArgumentException instead of creating a
            // file outside the folder.
            DocumentsContract.createDocument(resolver, doc("/alice"), "text/plain", "../../escape.txt")
        }

        resolver.openFileDescriptor(doc("/alice/notes.txt"), "wt")!!.use { FileOutputStream(it.fileDescriptor).write("bye".toByteArray()) }
        waitFor(what = "the edited file") { server.file("alice", "notes.txt").readText() != "hello world" }
        // Mode "wt" truncates. Without it, "bye" would overwrite only the first three bytes and
        // leave "byelo world".
        assertEquals("bye", server.file("alice", "notes.txt").readText())
    }
}
