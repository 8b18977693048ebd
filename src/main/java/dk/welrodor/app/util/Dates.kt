/*
 * Parses and formats LocalDate values as Danish labels, all built on a 0 = Sunday weekday index
 * that keys the day-name lists. The label builders combine weekdayIndex, monthName and
 * formatShort, and relative measures its distance from the system clock through today().
 */
package dk.welrodor.app.util

import java.time.LocalDate
import java.time.Month
import java.time.temporal.ChronoUnit
import java.time.temporal.WeekFields

/** Danish date helpers. Weekday indices run 0 = Sunday .. 6 = Saturday. */
object Dates {
    /**
     * Used only by startOfWeek as the index a week begins on; in the 0 = Sunday scheme, 1 is
     * Monday.
     */
    const val WEEK_START = 1 // 1 = Monday

    val dayNames = listOf("søndag", "mandag", "tirsdag", "onsdag", "torsdag", "fredag", "lørdag")
    val dayShort = listOf("søn", "man", "tir", "ons", "tor", "fre", "lør")
    /**
     * Tuesday and Thursday both map to "T", so these initials do not identify a single day.
     */
    val dayInitial = listOf("S", "M", "T", "O", "T", "F", "L")

    private val monthNames = listOf(
        "januar", "februar", "marts", "april", "maj", "juni",
        "juli", "august", "september", "oktober", "november", "december"
    )

    fun today(): LocalDate = LocalDate.now()

    /**
     * Keeps only the first ten characters, so a value with a time part still parses as its date;
     * null, short or malformed input yields null instead of throwing.
     */
    fun parse(value: String?): LocalDate? {
        if (value == null) return null
        val datePart = value.take(10)
        return runCatching { LocalDate.parse(datePart) }.getOrNull()
    }

    fun iso(date: LocalDate): String = date.toString() // ISO yyyy-MM-dd

    /** 0 = Sunday .. 6 = Saturday. */
    fun weekdayIndex(date: LocalDate): Int = date.dayOfWeek.value % 7

    /**
     * Month.value runs 1..12, hence the shift to a 0-based list index.
     */
    fun monthName(month: Month): String = monthNames[month.value - 1]

    /** "man. 3. juni" */
    fun format(date: LocalDate): String =
        "${dayShort[weekdayIndex(date)]}. ${date.dayOfMonth}. ${monthName(date.month)}"

    /** "fredag 3. juni" */
    fun formatLong(date: LocalDate): String =
        "${dayNames[weekdayIndex(date)]} ${date.dayOfMonth}. ${monthName(date.month)}"

    /** "3. jun" */
    fun formatShort(date: LocalDate): String =
        "${date.dayOfMonth}. ${monthName(date.month).take(3)}"

    /** ISO week number (Monday-start). */
    fun weekNumber(date: LocalDate): Int =
        WeekFields.ISO.weekOfWeekBasedYear().getFrom(date).toInt()

    /** "Uge 23 · 3. jun – 9. jun" for a week beginning at [start]. */
    fun weekLabel(start: LocalDate): String =
        "Uge ${weekNumber(start)} · ${formatShort(start)} – ${formatShort(start.plusDays(6))}"

    /** Relative label: "i dag", "i morgen", "om 4 dage", or a date. */
    fun relative(date: LocalDate): String {
        // Positive when date lies ahead of today; any other past date, and anything a week or more
        // ahead, falls through to format().
        val diff = ChronoUnit.DAYS.between(today(), date)
        return when {
            diff == 0L -> "i dag"
            diff == 1L -> "i morgen"
            diff == -1L -> "i går"
            diff in 2L..6L -> "om $diff dage"
            else -> format(date)
        }
    }

    /** Returns the Monday-based week start containing [date]. */
    fun startOfWeek(date: LocalDate): LocalDate {
        // Counts the days back to Monday: a Sunday has index 0, so (0 - 1 + 7) % 7 = 6, while a
        // Monday gives 0 and stays put.
        val offset = (weekdayIndex(date) - WEEK_START + 7) % 7
        return date.minusDays(offset.toLong())
    }

    fun timeLabel(time: String?, endTime: String?): String {
        // take(5) cuts a time such as hh:mm:ss to hh:mm; a missing time becomes empty and counts
        // as blank below.
        val start = time?.take(5).orEmpty()
        val end = endTime?.take(5).orEmpty()
        return when {
            start.isBlank() && end.isBlank() -> "Hele dagen"
            end.isBlank() -> start
            start.isBlank() -> "til $end"
            else -> "$start–$end"
        }
    }
}
