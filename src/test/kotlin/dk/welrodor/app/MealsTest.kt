/*
 * UI tests for stock, dishes and meal plans. Each test seeds rows through api "<table>.put" calls,
 * drives the screens, and reads the server's rows back from a fresh bootstrap via rows. s reads
 * any field as its plain string content, so numbers compare as text such as "1.5" or "1". seed
 * returns the id the server gave the stored record, and later seeds use that id to link rows
 * together.
 */
package dk.welrodor.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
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
import dk.welrodor.app.util.Dates
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MealsTest : StubbedApp() {
    private fun field(label: String) = compose.onAllNodes(hasSetTextAction() and hasText(label)).onLast()
    private fun rows(table: String): List<JsonObject> =
        runBlocking { api.post("bootstrap") }["tables"]!!.jsonObject[table]!!.jsonArray.map { it.jsonObject }
    private fun JsonObject.s(key: String) = this[key]?.jsonPrimitive?.content
    private fun seed(table: String, vararg f: Pair<String, Any?>): Int =
        runBlocking { api.post("$table.put", buildJsonObject { put("record", rec(*f)) }) }["record"]!!.jsonObject["id"]!!.jsonPrimitive.int

    @Test
    fun storageItemIsAddedMovedToTheCartAndBack() {
        signIn()
        start()
        click("Beholdning")
        click("Tilføj")
        field("Navn").performTextInput("Mælk")
        // Typed with a decimal comma; the saved amount is expected as "1.5".
        field("Mængde").performTextInput("1,5")
        field("Enhed").performTextInput("l")
        field("Lokation").performTextInput("Køleskab")
        click("Vælg dato")
        // Taps the first clickable date-picker cell whose text contains " 20, ". The assertion
        // below expects the expiry on the 20th of the current month.
        compose.onAllNodes(hasClickAction() and hasText(" 20, ", substring = true)).onFirst().performClick()
        click("OK")
        click("Gem")
        until { rows("storage_items").isNotEmpty() }
        val saved = rows("storage_items").single()
        assertEquals(listOf("Mælk", "1.5", "l", "Køleskab", Dates.iso(Dates.today().withDayOfMonth(20))),
            listOf("name", "amount", "unit", "location", "expiry").map { saved.s(it) })

        click("Køleskab")
        // These are the clickable nodes under the item's row. The second one puts the item in the
        // cart, which shows up as refill changing to "1".
        val rowButtons = compose.onAllNodes(hasClickAction() and hasAnyAncestor(hasText("Mælk")))
        rowButtons[1].performClick()
        until { rows("storage_items").single().s("refill") == "1" }
        // The cart button's label carries the number of items in it.
        click("Indkøbsvogn (1)")
        compose.onNode(hasContentDescription("Fjern fra indkøbsvognen")).performClick()
        until { rows("storage_items").single().s("refill") == "0" }
        click("Luk")
        waitFor("Mælk")
    }

    @Test
    fun dishWithIngredientsAndImageIsSavedAndEdited() {
        signIn()
        listOf("Løg", "Hvidløg", "Tomat").forEach { seed("meal_parts", "kind" to "ingredient", "name" to it) }
        val scenario = start()
        click("Retter / Opskrifter")
        click("Ny ret")
        // A blank name is never saved.
        field("Navn").performTextInput("  ")
        button("Gem").assertIsNotEnabled()
        field("Navn").performTextReplacement("Tomatsuppe")
        listOf("Løg", "Hvidløg", "Tomat").forEach { click(it) }
        // The gallery is an ActivityResult launcher: answer its request with a picture file.
        click("Galleri")
        // Only the file's URI is handed back to the app, so a small temporary file is enough.
        val picture = File.createTempFile("ret", ".png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71, 1, 2, 3)) }
        scenario.onActivity {
            val sh = shadowOf(it)
            // Answers the pending activity-for-result request with RESULT_OK and the file's URI,
            // as the gallery would.
            sh.receiveResult(sh.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        }
        until { compose.onAllNodes(hasContentDescription("Billede")).fetchSemanticsNodes().isNotEmpty() }
        click("Gem")
        // One dish_items row is expected per chosen ingredient.
        until { rows("dish_items").size == 3 }
        val dish = rows("dishes").single()
        assertEquals("Tomatsuppe", dish.s("name"))
        // The server stores the image and returns its path under "uploads/".
        assertTrue(dish.s("image")!!.startsWith("uploads/"))

        click("Tomatsuppe")
        click("Rediger")
        // Tapping a chosen ingredient in edit mode removes it, leaving two rows in their sort
        // order.
        click("Hvidløg")
        click("Gem")
        until { rows("dish_items").size == 2 }
        assertEquals(listOf("Løg", "Tomat"), rows("dish_items").sortedBy { it.s("sortOrder") }.map { it.s("name") })
        // Saving again without touching the picture keeps the stored image path.
        assertEquals(dish.s("image"), rows("dishes").single().s("image"))
    }

    @Test
    fun weekIsPlannedAndItsShoppingGoesToAList() {
        signIn()
        // mapOf keeps insertion order, so dishes[0] is the Frikadeller id. also returns the dish
        // id once its two items are seeded.
        val dishes = mapOf("Frikadeller" to "Hakket svinekød", "Lasagne" to "Hakket oksekød").map { (name, meat) ->
            seed("dishes", "name" to name).also { id ->
                seed("dish_items", "dishId" to id, "name" to meat, "amount" to 500, "unit" to "g", "sortOrder" to 0)
                seed("dish_items", "dishId" to id, "name" to "Løg", "amount" to 1, "unit" to "stk", "sortOrder" to 1)
            }
        }
        start()
        click("Madplan")
        val monday = Dates.startOfWeek(Dates.today())
        // The first "Vælg ret" slot is expected on the day from Dates.startOfWeek for today.
        click("Vælg ret")
        click("Frikadeller")
        until { rows("meal_plans").isNotEmpty() }
        assertEquals(listOf(Dates.iso(monday), dishes[0].toString()), rows("meal_plans").single().let { listOf(it.s("date"), it.s("dishId")) })

        click("Automatisk ugeplan")
        click("Foreslå uge")
        waitFor("Lasagne")
        click("Læg i madplan")
        until { rows("meal_plans").size == 3 }
        val week = (0L..6L).map { Dates.iso(monday.plusDays(it)) }
        // The three plans must fall on three different days of this week.
        assertEquals(3, rows("meal_plans").map { it.s("date") }.filter { it in week }.distinct().size)
        reveal("Lasagne")

        click("Indkøbsliste")
        click("Læg 3 varer på listen")
        until { rows("items").size == 3 }
        val list = rows("lists").single()
        assertTrue(list.s("name")!!.startsWith("Madplan uge"))
        // Item text comes back with each word capitalised. Amounts are read as doubles and cut to
        // whole numbers, so a stored 500.0 compares as 500. Løg is expected as a single item with
        // amount 2.
        assertEquals(setOf("Hakket Oksekød 500", "Hakket Svinekød 500", "Løg 2"),
            rows("items").filter { it.s("listId") == list.s("id") }.map { "${it.s("text")} ${it.s("amount")?.toDouble()?.toInt()}" }.toSet())
    }
}
