/*
 * UI tests for the calendar. Data is seeded and read back through api calls to events.put and
 * bootstrap, while the screens are driven through Compose semantics. The helpers find the calendar
 * page, tap a date in the month grid and wait for its heading, and check whether a text is shown.
 * The tests depend on the real current date, so each tapped day is chosen to stay inside the month
 * on screen.
 */
package dk.welrodor.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import dk.welrodor.app.data.rec
import dk.welrodor.app.util.Dates
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalendarTest : StubbedApp() {
    private val today = LocalDate.now()

    /**
     * Every call fetches a fresh bootstrap, so reads made after a save see the server's current
     * rows.
     */
    private fun tables(name: String) = runBlocking { api.post("bootstrap") }["tables"]!!.jsonObject[name]!!.jsonArray.map { it.jsonObject }
    /**
     * Keyed by title, so a renamed event appears under its new key and disappears under the old
     * one.
     */
    private fun events() = tables("events").associateBy { it["title"]!!.jsonPrimitive.content }

    private fun seed(title: String, vararg fields: Pair<String, Any?>) = runBlocking {
        val page = tables("pages").first { it["type"]!!.jsonPrimitive.content == "calendar" }["id"]!!.jsonPrimitive.int
        api.post("events.put", buildJsonObject { put("record", rec("title" to title, "pageId" to page, *fields)) })
    }

    /** Taps [date] (in the shown month) in the month grid: days up to 14 may recur after it, later ones before it. */
    private fun tapDay(date: LocalDate) {
        // The grid can show a number twice, e.g. "3" in this month and again among the next
        // month's trailing days. That is why small numbers take the first cell and large ones the
        // last.
        val cells = compose.onAllNodes(hasText("${date.dayOfMonth}") and hasClickAction())
        (if (date.dayOfMonth <= 14) cells.onFirst() else cells.onLast()).performClick()
        waitFor(Dates.formatLong(date).replaceFirstChar { it.uppercase() })
    }

    /**
     * Returns the first candidate that lies in the current month. With ±7 one always does: if
     * today+7 leaves the month, today is at least the 22nd, so today-7 is still inside.
     */
    private fun inMonth(vararg dates: LocalDate) = dates.first { it.month == today.month }

    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun field(label: String) = compose.onAllNodes(hasSetTextAction() and hasText(label)).onLast()

    @Test
    fun eventsShowOnHomeInTheViewerAndOnTheirDaysOfTheMonth() {
        signIn()
        seed("Tandlæge", "date" to Dates.iso(today), "time" to "10:00")
        seed("Svømning", "date" to Dates.iso(today.minusDays(28)), "time" to "16:00", "repeat" to "weekly")
        start()
        waitFor("Tandlæge")
        waitFor("Svømning")
        // Seeded 28 days back on a weekly repeat, Svømning falls on today and again seven days
        // ahead, so two rows show on the home screen.
        assertEquals(2, compose.onAllNodes(hasText("Svømning")).fetchSemanticsNodes().size) // i dag og om en uge

        click("Tandlæge")
        click("Vis i kalender")
        waitFor("Rediger")
        click("Luk")
        waitGone("Rediger")
        until { shows("Tandlæge") && shows("Svømning") }

        // A day seven away shares today's weekday, so only the weekly event shows there. A day one
        // away shows neither event.
        tapDay(inMonth(today.plusDays(7), today.minusDays(7)))
        until { shows("Svømning") && !shows("Tandlæge") }
        tapDay(inMonth(today.plusDays(1), today.minusDays(1)))
        waitFor("Ingen aftaler")
        until { !shows("Svømning") }
    }

    @Test
    fun addWithRuleEditAndDelete() {
        signIn()
        // All dates are counted from the 1st, so every day tapped, up to the 8th, stays in the
        // shown month.
        val first = today.withDayOfMonth(1)
        seed("Tandlæge", "date" to Dates.iso(first.plusDays(3)))
        start()
        click("Kalender")
        tapDay(first)
        compose.onNodeWithContentDescription("Ny aftale").performClick()
        waitFor("Ny aftale")
        button("Gem").assertIsNotEnabled()
        field("Titel").performTextInput("Yoga")
        button("Gem").assertIsEnabled()
        click("Egen gentagelse")
        // The weekday chip label for a date: its short day name, capitalised.
        val label = { d: LocalDate -> Dates.dayShort[Dates.weekdayIndex(d)].replaceFirstChar { it.uppercase() } }
        click(label(first))
        click(label(first.plusDays(2)))
        click("Gem")
        waitGone("Ny aftale")
        until { "Yoga" in events() }
        val rule = events().getValue("Yoga")["rules"]!!.jsonArray.single().jsonObject
        // The expected order sorts weekday index 0 after the rest, as if it were 7. For example,
        // indexes 0 and 2 are expected as [2, 0].
        assertEquals(listOf(first, first.plusDays(2)).map { Dates.weekdayIndex(it) }.sortedBy { if (it == 0) 7 else it },
            rule["weekDays"]!!.jsonArray.map { it.jsonPrimitive.int })

        waitFor("Yoga")
        tapDay(first.plusDays(2)); waitFor("Yoga")
        tapDay(first.plusDays(1)); waitFor("Ingen aftaler")
        // The 8th has the 1st's weekday, so the rule repeats there. The 2nd matches neither chosen
        // weekday and has no seeded event.
        tapDay(first.plusDays(7)); waitFor("Yoga")

        click("Yoga")
        click("Rediger")
        field("Titel").performTextReplacement("Pilates")
        click("Gem")
        until { "Pilates" in events() && "Yoga" !in events() }
        // Editing only the title leaves the stored rule exactly as it was.
        assertEquals(rule, events().getValue("Pilates")["rules"]!!.jsonArray.single())
        waitFor("Pilates")

        tapDay(first.plusDays(3))
        click("Tandlæge")
        click("Rediger")
        click("Slet")
        until { "Tandlæge" !in events() }
        waitGone("Tandlæge")
    }
}
