/*
 * Launches the app the way the home screen does and records its first screen. launchFromLauncher
 * resolves the launcher activity through the package manager and waits for the login screen. It
 * then prints every text in the Compose semantics trees and draws the window into a PNG. It relies
 * on StubbedApp for app, server, compose and waitFor.
 */
package dk.welrodor.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start: the server stand-in on a free port of this machine and the app launched as the launcher
 * launches it. Prints what the first screen shows and draws it to target/screenshots/start.png.
 * Not part of the test run: `mvn -B test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : StubbedApp() {
    @Test
    fun launchFromLauncher() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() fails the test unless exactly one activity answers the launcher intent for this
        // package.
        val component = app.packageManager.queryIntentActivities(launch, 0).single().activityInfo
        val scenario = ActivityScenario.launch<MainActivity>(launch.setClassName(component.packageName, component.name))
        // No sign-in happened first, so the first screen is expected to be the login screen.
        waitFor("Log ind")
        println("Server stand-in: ${server.baseUrl}")
        println("First screen shows:")
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root ->
            fun walk(n: androidx.compose.ui.semantics.SemanticsNode) {
                // Walks depth first and prints each node's text lines in tree order, indented two
                // spaces.
                n.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  " + it.text) }
                n.children.forEach(::walk)
            }
            walk(root)
        }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap takes the decor view's laid-out size; the native graphics mode set on the
            // class is what lets the draw call produce real pixels.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The path is relative to the working directory of the test run, and its parent
            // folders are created if missing.
            val out = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Drawn to ${out.absolutePath}")
        }
    }
}
