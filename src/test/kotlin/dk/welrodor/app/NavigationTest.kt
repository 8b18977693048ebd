/*
 * Drives the signed-in app through its bottom tabs, the Mere screen and the system back button
 * under Robolectric. Native graphics mode lets the test render the window and sample its pixels to
 * check the theme. Server data and the stored theme are both set before the activity starts. The
 * server, store, start and wait helpers all come from the inherited base class.
 */
package dk.welrodor.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.test.onNodeWithContentDescription
import dk.welrodor.app.data.rec
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NavigationTest : StubbedApp() {
    @Test
    fun everyTabMoreAndBackLeadToTheirScreensInTheChosenTheme() {
        signIn()
        // Five pages leave room for a tab each.
        runBlocking {
            // Pages of these types are deleted through the API before start(), so the first
            // bootstrap the app loads already has the shorter page list.
            api.post("bootstrap")["tables"]!!.jsonObject["pages"]!!.jsonArray.map { it.jsonObject }
                .filter { it["type"]!!.jsonPrimitive.content in setOf("storage", "dishes", "meals", "shows", "collection") }
                .forEach { api.post("pages.delete", rec("id" to it["id"]!!.jsonPrimitive.int)) }
        }
        // Set in the store before launch, so the theme is read at start-up rather than switched on
        // a running screen.
        store.theme = "dark"
        val scenario = start()
        waitFor("Sider")
        scenario.onActivity { a ->
            val v = a.window.decorView
            // Draws the whole decor view into an offscreen bitmap and samples its centre pixel. An
            // RGB sum under 150, for example 40+40+40=120, counts as dark.
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
            val c = bmp.getPixel(v.width / 2, v.height / 2)
            assertTrue("dark theme not applied", Color.red(c) + Color.green(c) + Color.blue(c) < 150)
        }
        // Each tab is recognised by the content description of its own add action, not by visible
        // text.
        mapOf("Lister" to "Ny liste", "Opgaver" to "Ny opgave", "Ugeplan" to "Nyt skemapunkt", "Kalender" to "Ny aftale")
            .forEach { (tab, action) ->
                click(tab)
                until { compose.onAllNodes(androidx.compose.ui.test.hasContentDescription(action)).fetchSemanticsNodes().isNotEmpty() }
            }
        click("Arkiv")
        waitFor("Arkivet er tomt")
        click("Mere")
        waitFor("Send feedback")
        // Back from the Mere screen must return to the pages overview, not to the last tab
        // visited, so the list tab's add action must be absent.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("Sider")
        compose.onNodeWithContentDescription("Ny liste").assertDoesNotExist()
    }
}
