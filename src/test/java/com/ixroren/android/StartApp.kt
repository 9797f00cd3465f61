/*
 * Runs the start flow under Robolectric with native graphics and dumps each screen it reaches.
 * show is the single output step: it prints a view tree's texts and renders the tree to a PNG.
 */
package com.ixroren.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.EditText
import com.ixroren.android.support.launchApp
import com.ixroren.android.support.texts
import com.ixroren.android.support.waitFor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: Robolectric plays the host (it creates the application and the launcher activity
 * from the manifest), and this prints the texts on the screen and saves a picture of it in
 * app/target/screen-start.png. With -Dserver=URL the address is typed into the start screen as a user would, and the
 * next screen is shown too (app/target/screen-next.png).
 * Not a test of its own: surefire runs it only when named (-Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val activity = launchApp().get()
        show(activity, "start")
        // Without the server property the run stops after the start screen.
        val server = System.getProperty("server") ?: return
        activity.findViewById<EditText>(R.id.start_server_input).setText(server)
        activity.findViewById<android.view.View>(R.id.start_continue_button).performClick()
        val fragments = (activity as androidx.fragment.app.FragmentActivity).supportFragmentManager
        // waitFor polls until the top fragment is no longer StartFragment, so the second picture
        // is of the screen the continue button led to.
        waitFor(what = "the next screen") { fragments.fragments.last() !is com.ixroren.android.fragment.StartFragment }
        // Only the new fragment's view is drawn, not the whole window.
        show(activity, "next", fragments.fragments.last().requireView())
    }

    private fun show(activity: android.app.Activity, name: String, root: android.view.View = activity.window.decorView) {
        println("---- screen: $name ----")
        texts(root).forEach { println(it) }
        // coerceAtLeast(1) keeps createBitmap from getting a zero width or height from a view that
        // was never laid out, which would make it throw.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory of the run.
        val file = File("target/screen-$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: ${file.absolutePath}")
    }
}
