/*
 * Holds editable rule fields: weekday numbers, a weeks string that defaults to "all", and optional
 * start and until dates.
 */
package dk.welrodor.app.ui

import java.time.LocalDate

data class RuleDraft(
    val weekDays: Set<Int> = emptySet(),
    val weeks: String = "all",
    val start: LocalDate? = null,
    val until: LocalDate? = null,
)
