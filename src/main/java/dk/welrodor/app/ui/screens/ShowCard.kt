/*
 * Draws one card for a watched show or film from a Show row and the shared UiState, with small
 * helpers that turn its stored date strings into the card's texts and colours. Dates are parsed
 * leniently: any text that LocalDate.parse rejects becomes null and is treated as missing. The
 * card keeps no state. Taps, status changes, next-episode presses and season or episode steps go
 * out through callbacks, so the caller updates the Show and the card redraws from the new value.
 * today is passed in, so every date comparison in one card uses the same day.
 */
package dk.welrodor.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dk.welrodor.app.data.Show
import dk.welrodor.app.data.UiState
import dk.welrodor.app.ui.MemberAvatar
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit

private val PLATFORMS = listOf(
    "Netflix", "Viaplay", "HBO / Max", "Prime Video", "Disney+", "Apple TV+", "Paramount+",
)

/**
 * Keys must match the stored platform text exactly, including case and spacing; showPlatformColor
 * looks platforms up here.
 */
private val PLATFORM_COLORS = mapOf(
    "Netflix" to 0xFFE50914,
    "Viaplay" to 0xFFE0115F,
    "HBO / Max" to 0xFF7A5AF8,
    "Prime Video" to 0xFF1DA1F2,
    "Disney+" to 0xFF1E6DEB,
    "Apple TV+" to 0xFF8E96A8,
    "Paramount+" to 0xFF0064FF,
)

/**
 * Returns the ISO-8601 week number paired with the year that week belongs to, which can differ
 * from the calendar year of d.
 */
internal fun isoWeek(d: LocalDate): Pair<Int, Int> {
    val dow = d.dayOfWeek.value // 1=Mon..7=Sun
    // Moving to the Thursday of the same Mon–Sun week picks the year the week belongs to: a Sunday
    // goes back 3 days, a Monday forward 3, so early-January days can land in the previous year's
    // last week.
    val thu = d.plusDays((4 - dow).toLong())
    // Days are counted from January 1 of the Thursday's year, not of d's year.
    val yearStart = LocalDate.of(thu.year, 1, 1)
    // Worked example: 2021-01-01 is a Friday, so thu is 2020-12-31, which is 365 days after
    // 2020-01-01, and 365 / 7 + 1 gives (53, 2020). Monday 2024-12-30 moves to 2025-01-02, one day
    // into the year, giving (1, 2025).
    val week = (ChronoUnit.DAYS.between(yearStart, thu) / 7 + 1).toInt()
    return week to thu.year
}

/**
 * Any parse failure becomes null, so malformed dates are treated as absent rather than thrown.
 */
private fun String.asDateOrNull(): LocalDate? = try {
    // LocalDate.parse accepts only the yyyy-MM-dd form, so text with a time part also becomes
    // null.
    LocalDate.parse(this)
} catch (_: Exception) {
    null
}

/**
 * Unlisted platforms fall back to the same grey as Apple TV+.
 */
internal fun showPlatformColor(platform: String): Color = Color(PLATFORM_COLORS[platform] ?: 0xFF8E96A8)

/**
 * Counts entries whose month is after start's month and no later than end's month. With a January
 * start and a March end, February and March entries count. Repeated months count each time, and a
 * null start gives 0.
 */
private fun countPairsBetween(months: List<LocalDate>, start: LocalDate?, end: LocalDate): Int {
    if (start == null) return 0
    val firstMonth = YearMonth.from(start)
    val lastMonth = YearMonth.from(end)
    return months.count { m ->
        val ym = YearMonth.from(m)
        ym.isAfter(firstMonth) && !ym.isAfter(lastMonth)
    }
}

/** Days from today until the show's next date, or null when it has none. */
private fun daysToNext(show: Show, today: LocalDate): Long? {
    val d = show.nextDate?.asDateOrNull() ?: return null
    // Negative when the date has already passed. Null when nextDate is missing or unparseable.
    return ChronoUnit.DAYS.between(today, d)
}

/** Air dates that have passed but come after the watched date. */
private fun showPendingAirDates(show: Show, today: LocalDate): List<LocalDate> {
    // Without a parseable watched date nothing is pending. Air dates on today count as passed, the
    // watched date itself is excluded, and unparseable entries are dropped.
    val watched = show.lastAcked?.asDateOrNull() ?: return emptyList()
    // The result is sorted ascending, though ShowCard only checks whether it is empty.
    return (show.airDates ?: emptyList())
        .mapNotNull { it.asDateOrNull() }
        .filter { !it.isAfter(today) && it.isAfter(watched) }
        .sorted()
}

/**
 * nextDate is shown as stored, not reformatted, and daysToNext is computed again in each branch
 * with the same today.
 */
private fun nextAirText(show: Show, today: LocalDate): String {
    // An empty result makes ShowCard skip the air-date line.
    show.nextDate ?: return ""
    // The elvis binds tighter than <=, so a nextDate that fails to parse counts as 0 days and
    // shows "(nu)". Past dates also show "(nu)", 1–27 days show the count (5 → "(5 dage)"), and 28
    // or more show only the date.
    return if (daysToNext(show, today) ?: 0L <= 0) {
        "Næste: ${show.nextDate} (nu)"
    } else if ((daysToNext(show, today) ?: 0) < 28) {
        "Næste: ${show.nextDate} (${daysToNext(show, today)} dage)"
    } else {
        "Næste: ${show.nextDate}"
    }
}

/**
 * The label comes from showStatusLabel; this function only picks the colour pair and draws the
 * rounded pill.
 */
@Composable
private fun showStatusPill(s: String) {
    // Any status not listed, including "watching", gets the tertiary colours.
    val (bg, fg) = when (s) {
        "done" -> MaterialTheme.colorScheme.primary to MaterialTheme.colorScheme.onPrimary
        "paused" -> MaterialTheme.colorScheme.outline to MaterialTheme.colorScheme.onSurface
        "next" -> MaterialTheme.colorScheme.secondaryContainer to MaterialTheme.colorScheme.onSurface
        else -> MaterialTheme.colorScheme.tertiaryContainer to MaterialTheme.colorScheme.onSurface
    }
    Surface(shape = RoundedCornerShape(10.dp), color = bg) {
        Text(
            text = showStatusLabel(s),
            color = fg,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)
        )
    }
}

/**
 * Every interaction goes out through the callbacks: tapping the card calls onClick, and the
 * controls at the bottom call onStatus, onNext or onStep.
 */
@Composable
internal fun ShowCard(
    show: Show,
    state: UiState,
    today: LocalDate,
    editMode: Boolean,
    onClick: () -> Unit,
    onNext: () -> Unit,
    onStep: (field: String, delta: Int) -> Unit,
    onStatus: (String) -> Unit,
) {
    // Only the exact type "film" takes the film layout; every other value is treated as a series.
    val isFilm = show.type == "film"
    // Ids that state.member cannot resolve are silently dropped.
    val sMembers = (show.memberIds ?: emptyList()).mapNotNull { state.member(it) }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            // Header: name + progress + status pill
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(show.name, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                    // A series shows a missing season as 1 and a missing episode as 0, giving S1
                    // E0 when both are null; a film adds its progress only when that is non-blank.
                    Text(
                        text = if (isFilm) {
                            if (!show.progress.isNullOrBlank()) "Film · ${show.progress}" else "Film"
                        } else {
                            "S${show.season ?: 1} E${show.episode ?: 0}"
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                showStatusPill(show.status)
            }
            // Platform
            show.platform?.takeIf { it.isNotBlank() }?.let { plat ->
                Text(
                    text = "TV · ${show.platform}",
                    color = showPlatformColor(plat),
                    style = MaterialTheme.typography.labelSmall
                )
            }

            // Watcher avatars
            if (sMembers.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    // Avatars follow the order of memberIds.
                    sMembers.forEach { MemberAvatar(it, 20.dp) }
                }
            }

            // Next air date
            if (!isFilm) {
                // Only series get the air-date line; films never show it.
                val nextAir = nextAirText(show, today)

                if (nextAir.isNotBlank()) {
                    // The primary colour marks that episodes have aired since the watched date,
                    // according to showPendingAirDates.
                    Text(
                        nextAir,
                        color = if (showPendingAirDates(show, today).isNotEmpty())
                            MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }

            // Notes
            if (!show.notes.isNullOrBlank()) {
                // Notes are shown in full, with no line limit.
                Text(
                    show.notes,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // Controls
            if (isFilm) {
                // Any status except done, including paused or next, offers marking the film as
                // seen.
                if (show.status != "done") {
                    // Films toggle only between "done" and "watching".
                    OutlinedButton(onClick = { onStatus("done") }, content = { Text("✓ Set") })
                } else {
                    // Undoing sets the status to watching, not to the status the film had before.
                    OutlinedButton(onClick = { onStatus("watching") }, content = { Text("Markér ikke set") })
                }
            } else {
                if (editMode) {
                    // Scrolls sideways so the steppers are not squeezed on narrow cards.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        modifier = Modifier.horizontalScroll(rememberScrollState())
                    ) {
                        Text("Sæson", style = MaterialTheme.typography.labelSmall)
                        // Each button asks the caller to step the field by one. No bounds are
                        // applied here.
                        TextButton(onClick = { onStep("season", -1) }, content = { Text("−") })
                        // The shown values use the same defaults as the header, so a null season
                        // reads 1 and a null episode reads 0.
                        Text("${show.season ?: 1}")
                        TextButton(onClick = { onStep("season", 1) }, content = { Text("+") })
                        Spacer(Modifier.width(4.dp))
                        Text("Afsnit", style = MaterialTheme.typography.labelSmall)
                        TextButton(onClick = { onStep("episode", -1) }, content = { Text("−") })
                        Text("${show.episode ?: 0}")
                        TextButton(onClick = { onStep("episode", 1) }, content = { Text("+") })
                    }
                } else {
                    // The next-episode shortcut is offered only while watching and outside edit
                    // mode.
                    if (show.status == "watching") {
                        // Paused, done, next and any other status show no control here.
                        OutlinedButton(onClick = { onNext() }, content = { Text("✓ Set næste") })
                    }
                }
            }
        }
    }
}
