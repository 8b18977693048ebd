package dk.welrodor.app

import dk.welrodor.app.data.Dish
import dk.welrodor.app.data.DishItem
import dk.welrodor.app.data.MealPart
import dk.welrodor.app.data.Rule
import dk.welrodor.app.data.Todo
import dk.welrodor.app.data.UiState
import dk.welrodor.app.data.User
import dk.welrodor.app.util.AutoGen
import dk.welrodor.app.util.AutoGenMeat
import dk.welrodor.app.util.AutoGenMissing
import dk.welrodor.app.util.Dates
import dk.welrodor.app.util.Recurrence
import dk.welrodor.app.util.TodoLogic
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on: recurrence, todos, dates, the week generator and page permissions. */
class RulesTest {
    /**
     * Parses ISO text, so every date literal below must be in year-month-day form.
     */
    private fun d(s: String) = LocalDate.parse(s)
    /**
     * Defaults to weekly with no weekday list. start and until become the appointment's bounds,
     * which are separate from each rule's own start and until.
     */
    private fun on(date: String, repeat: String = "weekly", start: String? = null, until: String? = null, rules: List<Rule>? = null) =
        Recurrence.occursOn(repeat, null, start?.let(::d), until?.let(::d), rules, d(date))

    @Test
    fun rulesMatchWeekdaysParityAndIntervalsWithinTheirBounds() {
        // Mondays and Wednesdays of even ISO weeks; 2026-01-05 is the Monday of week 2.
        val even = listOf(Rule(weekDays = listOf(1, 3), parity = "even", start = "2026-01-05"))
        assertTrue(on("2026-01-05", rules = even))
        assertTrue(on("2026-01-07", rules = even))
        // Each of these fails on a different condition: the next Monday is in an odd week, the
        // Thursday is not a listed weekday, and the last date lies before the rule's start.
        assertFalse(on("2026-01-12", rules = even))
        assertFalse(on("2026-01-08", rules = even))
        assertFalse(on("2025-12-29", rules = even))
        // Every other week on the start's weekday, up to the rule's own end.
        val fortnight = listOf(Rule(interval = 2, start = "2026-01-07", until = "2026-02-01"))
        assertTrue(on("2026-01-21", rules = fortnight))
        // A week after the start is an off week, the day before a match is the wrong weekday, and
        // the last date is after the rule's until.
        assertFalse(on("2026-01-14", rules = fortnight))
        assertFalse(on("2026-01-20", rules = fortnight))
        assertFalse(on("2026-02-04", rules = fortnight))
        // An interval without any start has no anchor week; the appointment's end bounds every rule.
        assertFalse(on("2026-01-21", rules = listOf(Rule(interval = 2))))
        assertFalse(on("2026-01-21", start = "2026-01-07", until = "2026-01-15", rules = listOf(Rule())))
    }

    @Test
    fun presetsFollowTheirStart() {
        // With repeat none only the start date matches. Monthly keeps the day of the month, and
        // yearly keeps both month and day.
        assertTrue(on("2026-01-07", "none", start = "2026-01-07"))
        assertFalse(on("2026-01-14", "none", start = "2026-01-07"))
        assertTrue(on("2026-02-07", "monthly", start = "2026-01-07"))
        assertFalse(on("2026-02-08", "monthly", start = "2026-01-07"))
        assertTrue(on("2027-01-07", "yearly", start = "2026-01-07"))
        assertTrue(on("2026-01-14", "sometimes", start = "2026-01-07"))
        // weeklydays takes its days from the second argument, using the same Sunday-as-0 indexing
        // as Dates.weekdayIndex, so the Saturday matches and the Friday does not.
        assertTrue(Recurrence.occursOn("weeklydays", listOf(0, 6), null, null, null, d("2026-01-10")))
        assertFalse(Recurrence.occursOn("weeklydays", listOf(0, 6), null, null, null, d("2026-01-09")))
    }

    @Test
    fun todosAreDueUntilDoneOrOnTheirNextOccurrence() {
        val once = Todo(id = 1, title = "Ring til tandlægen")
        assertTrue(TodoLogic.isDue(once, d("2026-01-07")))
        assertFalse(TodoLogic.isDue(once.copy(lastDone = "2026-01-07"), d("2026-01-08")))
        val weekly = Todo(id = 2, title = "Skrald", repeat = "weekly", lastDone = "2026-01-07T18:30:00")
        assertTrue(TodoLogic.doneOn(weekly, d("2026-01-07")))
        assertFalse(TodoLogic.isDue(weekly, d("2026-01-08")))
        assertTrue(TodoLogic.isDue(weekly, d("2026-01-14")))
    }

    @Test
    fun datesParseLooselyAndLabelTimes() {
        // parse keeps only the date part of a date-time and returns null for text it cannot read.
        assertEquals(d("2026-01-07"), Dates.parse("2026-01-07T10:00:00"))
        assertNull(Dates.parse("i morgen"))
        // weekdayIndex counts Sunday as 0, yet startOfWeek returns the Monday before that Sunday,
        // so weeks run Monday to Sunday.
        assertEquals(0, Dates.weekdayIndex(d("2026-01-11")))
        assertEquals(d("2026-01-05"), Dates.startOfWeek(d("2026-01-11")))
        // timeLabel drops seconds and joins start and end with a dash. An empty start behaves like
        // a missing one, and with no times at all it falls back to the all-day label.
        assertEquals("08:00–09:30", Dates.timeLabel("08:00:00", "09:30"))
        assertEquals("til 10:00", Dates.timeLabel("", "10:00"))
        assertEquals("Hele dagen", Dates.timeLabel(null, null))
    }

    /**
     * Chicken is counted in kg. Beef has no unit, so its shortfall stays in the dish item's grams.
     */
    private val meat = listOf(MealPart(1, "meat", "Kylling", unit = "kg"), MealPart(2, "meat", "Okse"))
    /**
     * Dish and item share the same id, and each dish gets exactly one meat item measured in grams.
     */
    private fun dish(id: Int, meatName: String, grams: Double) =
        Dish(id, "Ret $id") to DishItem(id, id, meatName, grams, "g")

    @Test
    fun weekGeneratorSpendsCountedMeatAndReportsRestAndOverflow() {
        val dishes = listOf(dish(1, "Kylling", 500.0), dish(2, "Kylling", 400.0), dish(3, "Okse", 300.0))
        val r = AutoGen.generate(dishes.map { it.first }, dishes.map { it.second }, meat,
            listOf(AutoGenMeat(meat[0], 0.6)), emptySet(), emptyMap())
        // Spread so the same meat does not follow itself; only the first chicken dish is covered by the stock.
        assertEquals(listOf(1, 3, 2), r.items.map { it.dish.id })
        assertEquals(listOf(true, false, false), r.items.map { it.covered })
        // Stock of 0.6 kg covers dish 1's 500 g and leaves 0.1 kg. Dish 2 then needs 400 g, so 0.3
        // kg is missing and it is not covered. Beef has no stock, so all 300 g are missing.
        assertEquals(listOf("Kylling: 0.1 kg i overskud"), r.overskud)
        assertEquals(listOf(AutoGenMissing("Kylling", 0.3, "kg"), AutoGenMissing("Okse", 300.0, "g")), r.missing)
    }

    @Test
    fun weekGeneratorPutsRecentlyMadeDishesLast() {
        val dishes = (1..4).map { dish(it, "Kylling", 200.0) }
        // With a null amount for chicken, nothing is reported missing. Dish 1 has a last-made
        // date, so it goes to the end.
        val r = AutoGen.generate(dishes.map { it.first }, dishes.map { it.second }, meat,
            listOf(AutoGenMeat(meat[0], null)), emptySet(), mapOf(1 to "2026-01-01"))
        assertEquals(listOf(2, 3, 4, 1), r.items.map { it.dish.id })
        assertTrue(r.missing.isEmpty())
    }

    @Test
    fun pagePermissionsHideOnlyHiddenAndAdminsEditAll() {
        // Permissions map page ids to levels. An unknown level such as odd still allows viewing
        // but not editing, and a null or unlisted page id reads as view.
        val user = UiState(user = User(id = 2), permissions = mapOf(5 to "hidden", 6 to "edit", 7 to "odd"))
        assertFalse(user.canView(5))
        assertTrue(user.canEdit(6))
        assertTrue(user.canView(7))
        assertFalse(user.canEdit(7))
        assertEquals("view", user.permission(null))
        assertEquals("view", user.permission(8))
        // Admin status overrides the map, so even a hidden page can be viewed and edited.
        val admin = user.copy(user = User(id = 1, isAdmin = true))
        assertTrue(admin.canView(5) && admin.canEdit(5))
    }
}
