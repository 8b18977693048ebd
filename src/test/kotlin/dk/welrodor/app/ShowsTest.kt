/*
 * Covers the shows page and the collection page: adding, stepping and pausing a series,
 * acknowledging missed episodes one at a time, and a collection item with an uploaded picture.
 * seedShow writes records straight to the server under the page of type shows found in bootstrap.
 * After each UI action, results are read back from the state reached through vm, often via the
 * local show lookup. Labels that appear both on screen and in a dialog are told apart by taking
 * the last match.
 */
package dk.welrodor.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import dk.welrodor.app.data.rec
import dk.welrodor.app.ui.resolveImageUrl
import java.io.ByteArrayInputStream
import java.net.URL
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShowsTest : StubbedApp() {
    /**
     * Takes the last text input with that label, which is the open dialog's field.
     */
    private fun field(label: String) = compose.onAllNodes(hasSetTextAction() and hasText(label)).onLast()
    /** The dialog's copy of a label that the screen behind also shows. */
    private fun clickLast(text: String) = compose.onAllNodes(hasText(text) and hasClickAction()).onLast().performClick()

    /**
     * Throws NoSuchElementException if bootstrap has no page of type shows. The extra fields are
     * added after pageId in the stored record.
     */
    private fun seedShow(vararg fields: Pair<String, Any?>) = runBlocking {
        val page = api.post("bootstrap")["tables"]!!.jsonObject["pages"]!!.jsonArray.map { it.jsonObject }
            .first { it["type"]!!.jsonPrimitive.content == "shows" }
        api.post("shows.put", buildJsonObject { put("record", rec("pageId" to page["id"]!!.jsonPrimitive.int, *fields)) })
    }

    @Test
    fun seriesAddedWatchedSteppedPausedAndDeleted() {
        signIn()
        // The seeded film must survive the series being deleted, showing that the delete removes
        // only one record.
        seedShow("name" to "Dune", "type" to "film")
        val scenario = start()
        fun show(name: String) = vm(scenario).state.value.shows.firstOrNull { it.name == name }
        click("Film & serier")
        click("Tilføj")
        field("Navn").performTextInput("Borgen")
        field("Hvor").performTextInput("DRTV")
        click("Mandag")
        click("Gem")
        until { show("Borgen") != null }
        // A newly added show starts with status watching, alongside the chosen platform and
        // new-episode day.
        assertEquals(listOf("DRTV", "Mandag", "watching"), show("Borgen")!!.run { listOf(platform, newDay, status) })

        click("DRTV") // groups start collapsed
        click("✓ Set næste")
        // Marking the next episode as seen moves the episode counter to 1.
        until { show("Borgen")!!.episode == 1 }
        compose.onAllNodes(hasContentDescription("Mere") and hasClickAction()).onFirst().performClick()
        click("Ret sæson/afsnit")
        // In the season and episode editor, + raises the season to 2.
        button("+").performClick()
        until { show("Borgen")!!.season == 2 }

        click("Borgen")
        // After the season step, the detail view shows the episode back at 1.
        waitFor("Sæson 2 · Afsnit 1")
        click("Rediger")
        clickLast("På pause")
        click("Gem")
        // A paused show leaves the default list and reappears under the På pause filter.
        until { show("Borgen")!!.status == "onhold" }
        waitGone("Borgen")
        click("På pause")
        waitFor("Borgen")

        click("Borgen")
        click("Rediger")
        click("Slet")
        waitFor("Slet serie/film?")
        click("Slet")
        until { show("Borgen") == null }
        assertEquals(listOf("Dune"), vm(scenario).state.value.shows.map { it.name })
    }

    @Test
    fun missedEpisodesAreListedAndAcknowledgedOneAtATime() {
        val today = LocalDate.now()
        // dayOfWeek runs from 1 for Monday to 7 for Sunday, so this picks today's day name and the
        // show's new day falls today.
        val day = listOf("Mandag", "Tirsdag", "Onsdag", "Torsdag", "Fredag", "Lørdag", "Søndag")[today.dayOfWeek.value - 1]
        signIn()
        // Acknowledged 14 days ago with its weekly day falling today, the show has two unseen
        // episodes, at 7 days ago and today, hence the 2 afsnit label.
        seedShow("name" to "Matador", "platform" to "DRTV", "newDay" to day, "lastAcked" to today.minusDays(14).toString(), "episode" to 3)
        val scenario = start()
        click("Film & serier")
        waitFor("2 afsnit")
        click("2 afsnit") // finds the show below: search filled, its group opened
        click("✓ Set næste")
        // Seeing one episode moves lastAcked forward by exactly one week, from 14 to 7 days ago,
        // and the episode from 3 to 4.
        until { vm(scenario).state.value.shows.single().lastAcked == today.minusDays(7).toString() }
        assertEquals(4, vm(scenario).state.value.shows.single().episode)
        waitGone("2 afsnit")
    }

    @Test
    fun collectionItemWithUploadedPictureRenamedAndDeleted() {
        signIn()
        val scenario = start()
        click("Samling")
        click("Tilføj")
        field("Navn").performTextInput("Vase")
        // The gallery answers through the activity-result registry with a picture the resolver serves.
        val picture = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC")
        val uri = Uri.parse("content://dk.welrodor.test/vase.png")
        // Registers the bytes under the content URI, so the content resolver returns exactly them
        // for it.
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(picture))
        click("Galleri")
        scenario.onActivity { a ->
            val asked = shadowOf(a).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.action)
            shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        waitFor("Fjern billede")
        click("Gem")
        until { vm(scenario).state.value.tables.collection.isNotEmpty() }
        val item = vm(scenario).state.value.tables.collection.single()
        // The saved image path resolves against the store's base URL into the server's uploads
        // folder, and downloading it must return the same bytes.
        val url = resolveImageUrl(store.baseUrl, item.image)!!
        assertTrue(url.startsWith(server.baseUrl + "/uploads/"))
        assertArrayEquals(picture, URL(url).readBytes())
        // The picture is displayed with the item's name as its content description.
        compose.onAllNodes(hasContentDescription("Vase")).onFirst().assertExists()

        click("Vase")
        click("Rediger")
        field("Navn").performTextReplacement("Blå vase")
        click("Gem")
        until { vm(scenario).state.value.tables.collection.single().name == "Blå vase" }
        click("Blå vase")
        click("Rediger")
        click("Slet")
        // No confirming click follows here: the item is gone after the single Slet.
        until { vm(scenario).state.value.tables.collection.isEmpty() }
        waitFor("Ingen elementer endnu.")
    }
}
