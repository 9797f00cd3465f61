/*
 * A JUnit rule that gives each test its own server over a fresh temporary folder. Before the test
 * it writes the users file, starts the server on port 0 so the system picks a free port, and
 * resets device state. After the test it stops the server and deletes the folder. Tests read and
 * write the server's storage directly through file and put, and talk to it as a second client
 * through asAlice. held runs a block while holding the server object's lock, so transfers can be
 * caught in progress.
 */
package com.ixroren.android.support

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.rules.ExternalResource
import org.junit.rules.TemporaryFolder
import stubserver.FileServer
import java.io.File

/** The server stand-in on a free loopback port over a fresh data folder, for one test. */
class TestServer(private val users: String = "alice:secret:alice@example.com\n") : ExternalResource() {
    private val folder = TemporaryFolder()
    private lateinit var server: FileServer
    lateinit var data: File
    /**
     * Reads the running server's port, so it is only valid between before and after.
     */
    val url get() = "http://127.0.0.1:${server.port()}"

    override fun before() {
        folder.create()
        data = folder.root
        File(data, "users.txt").writeText(users)
        server = FileServer.start(0, data.toPath())
        // Runs here as well so the FileProvider cache and snackbar queue from an earlier test are
        // gone before this test's app starts.
        deviceSettings()
    }

    override fun after() {
        server.stop()
        folder.delete()
    }

    /** A file of [user]'s on the server, as its path in the app reads "/user/path". */
    fun file(user: String, path: String) = File(data, "files/$user/$path")

    /** Holds every answer of the server stand-in while [block] runs. */
    fun <T> held(block: () -> T): T = synchronized(server) { block() }
}

/** Puts a file of alice's on the server with [bytes]. */
fun put(server: TestServer, path: String, bytes: ByteArray) =
    server.file("alice", path).apply { parentFile!!.mkdirs(); writeBytes(bytes) }

/** Puts a file of alice's on the server with [text]. */
fun put(server: TestServer, path: String, text: String = "x") = put(server, path, text.toByteArray())

/**
 * Signs alice in to the server apart from the app and sends each of [calls] ("endpoint?query") in that session (what
 * another of her devices would do); gives the answers.
 */
fun asAlice(server: TestServer, vararg calls: String): List<String> {
    val client = OkHttpClient()
    val login = FormBody.Builder().add("userid", "alice").add("password", "secret").build()
    // Keeps the first Set-Cookie's name=value as the session id for the calls that follow.
    val sid = client.newCall(Request.Builder().url("${server.url}/core/loginguest").post(login).build()).execute()
        .use { it.headers("Set-Cookie").first().substringBefore(";") }
    // Calls go out in order within one session; each body is read in full and the response is
    // closed by use.
    return calls.map { c ->
        client.newCall(Request.Builder().url("${server.url}/$c").header("Cookie", sid).build()).execute().use { it.body!!.string() }
    }
}
