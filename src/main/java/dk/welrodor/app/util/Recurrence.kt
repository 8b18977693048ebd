/*
 * Decides whether a recurring item falls on a given date and renders its repetition as Danish
 * text. occursOn first enforces the overall start and repeatUntil bounds, then either checks
 * whether any rule matches or applies a named preset. matches adds per-rule bounds, weekday, week
 * parity and week interval checks. describe mirrors the same two branches for display, and
 * describeRule uses the same weekday fallback as matches.
 */
package dk.welrodor.app.util

import dk.welrodor.app.data.Rule
import java.time.LocalDate
import java.time.temporal.WeekFields

/**
 * Client-side recurrence engine.
 *
 * A recurrence is either a simple preset (repeat + weekDays + start) or a list of rules.
 * start/repeatUntil bound every rule, so an appointment can't appear outside its own lifetime.
 */
object Recurrence {

    fun occursOn(
        repeat: String,
        weekDays: List<Int>?,
        start: LocalDate?,
        repeatUntil: LocalDate?,
        rules: List<Rule>?,
        date: LocalDate,
    ): Boolean {
        // Both bounds are inclusive, so a date equal to start or repeatUntil passes.
        if (repeatUntil != null && date.isAfter(repeatUntil)) return false
        if (start != null && date.isBefore(start)) return false

        // A non-empty rule list replaces the preset entirely, so repeat and weekDays are ignored
        // and one matching rule is enough.
        if (!rules.isNullOrEmpty()) {
            return rules.any { matches(it, start, date) }
        }

        val weekday = Dates.weekdayIndex(date)
        // Without a start date most presets match every date inside the bounds; an unrecognised
        // repeat value is treated like weekly.
        return when (repeat) {
            "none" -> if (start == null) true else date.isEqual(start)
            "daily" -> true
            "weekly" -> if (start == null) true else Dates.weekdayIndex(start) == weekday
            "weeklydays" ->
                if (weekDays.isNullOrEmpty()) true else weekDays.contains(weekday)
            "monthly" -> if (start == null) true else date.dayOfMonth == start.dayOfMonth
            "yearly" ->
                if (start == null) true
                else date.dayOfMonth == start.dayOfMonth && date.month == start.month
            else -> if (start == null) true else Dates.weekdayIndex(start) == weekday
        }
    }

    private fun matches(rule: Rule, fallbackStart: LocalDate?, date: LocalDate): Boolean {
        val until = Dates.parse(rule.until)
        if (until != null && date.isAfter(until)) return false

        // A rule's own start takes precedence; the item's start is used only when the rule has
        // none or it fails to parse.
        val start = Dates.parse(rule.start) ?: fallbackStart
        if (start != null && date.isBefore(start)) return false
        val weekday = Dates.weekdayIndex(date)

        if (!rule.weekDays.isNullOrEmpty()) {
            if (!rule.weekDays.contains(weekday)) return false
        } else if (start != null && Dates.weekdayIndex(start) != weekday) {
            // No explicit day - follow the weekday of the start date.
            return false
        }

        // Parity uses the ISO week number of the date being tested, so "even" keeps weeks 2, 4, 6
        // and so on.
        when (rule.parity) {
            "even" -> if (isoWeekNumber(date) % 2 != 0) return false
            "odd" -> if (isoWeekNumber(date) % 2 == 0) return false
        }

        val interval = rule.interval ?: 1
        if (interval > 1) {
            // An interval above 1 needs an anchor; without any start the rule never matches.
            if (start == null) return false
            // Counted in whole Monday-based weeks: a Wednesday start and a Thursday fifteen days
            // later fall in weeks two apart, so interval 2 matches.
            val diff = weeksBetween(start, date)
            if (diff < 0 || diff % interval != 0) return false
        }
        return true
    }

    /** ISO week number (Monday-start). */
    fun isoWeekNumber(date: LocalDate): Int =
        WeekFields.ISO.weekOfWeekBasedYear().getFrom(date).toInt()

    private fun weekStart(date: LocalDate): LocalDate {
        // Monday-based week start, independent of the display locale.
        val day = date.dayOfWeek.value // 1=Mon..7=Sun
        return date.minusDays((day - 1).toLong())
    }

    /**
     * Both ends are moved to Monday first, so the epoch-day difference is an exact multiple of 7
     * and the division loses nothing.
     */
    private fun weeksBetween(from: LocalDate, to: LocalDate): Int {
        val a = weekStart(from).toEpochDay()
        val b = weekStart(to).toEpochDay()
        return ((b - a) / 7).toInt()
    }

    /** "Hver uge", "Søn, tor · ulige uger" etc. */
    fun describe(repeat: String, weekDays: List<Int>?, rules: List<Rule>? = null): String {
        if (!rules.isNullOrEmpty()) {
            return rules.joinToString(" + ") { describeRule(it) }
        }
        // For weeklydays, Sunday (0) sorts as 7, so [0, 4] becomes "Tor, søn"; an empty or null
        // list falls back to "Ugentligt".
        return when (repeat) {
            "daily" -> "Hver dag"
            "weekly" -> "Hver uge"
            "monthly" -> "Hver måned"
            "yearly" -> "Hvert år"
            "weeklydays" -> weekDays?.takeIf { it.isNotEmpty() }
                ?.sortedBy { if (it == 0) 7 else it }
                ?.joinToString(", ") { Dates.dayShort[it] }
                ?.replaceFirstChar { it.uppercase() }
                ?: "Ugentligt"
            "none" -> "Én gang"
            "rules" -> "Egen gentagelse"
            else -> "Én gang"
        }
    }

    private fun describeRule(rule: Rule): String {
        // Without weekdays a rule with its own start date follows that weekday, as matches() does.
        val days = (rule.weekDays?.takeIf { it.isNotEmpty() } ?: Dates.parse(rule.start)?.let { listOf(Dates.weekdayIndex(it)) })
            ?.sortedBy { if (it == 0) 7 else it }
            ?.joinToString(", ") { Dates.dayShort[it] }
            ?.replaceFirstChar { it.uppercase() }
            ?: "Alle dage"
        // Parity wins over interval, so a rule with both shows only the parity.
        val tail = when {
            rule.parity == "even" -> "lige uger"
            rule.parity == "odd" -> "ulige uger"
            (rule.interval ?: 1) > 1 -> "hver ${rule.interval}. uge"
            else -> null
        }
        return if (tail != null) "$days · $tail" else days
    }
}
