package com.ixroren.android.support

import org.junit.rules.ExternalResource
import org.junit.rules.TemporaryFolder
import stubserver.FileServer
import java.io.File

/** The server stand-in on a free loopback port over a fresh data folder, for one test. */
class TestServer(private val users: String = "alice:secret:alice@example.com\n") : ExternalResource() {
    private val folder = TemporaryFolder()
    private lateinit var server: FileServer
    lateinit var data: File
    val url get() = "http://127.0.0.1:${server.port()}"

    override fun before() {
        folder.create()
        data = folder.root
        File(data, "users.txt").writeText(users)
        server = FileServer.start(0, data.toPath())
        deviceSettings()
    }

    override fun after() {
        server.stop()
        folder.delete()
    }

    /** A file of [user]'s on the server, as its path in the app reads "/user/path". */
    fun file(user: String, path: String) = File(data, "files/$user/$path")
}
