package dk.welrodor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dk.welrodor.app.data.Show
import dk.welrodor.app.ui.parseColor
import dk.welrodor.app.util.Dates
import java.time.LocalDate

private val ShowPlatforms = listOf(
    "Netflix", "Disney+", "Max", "HBO Max", "TV 2 Play", "DRTV", "Viaplay", "TV3 Play",
    "Pluto TV", "Prime Video", "Amazon Prime Video", "Apple TV+", "Paramount+", "Discovery+",
    "SF Anytime", "Blockbuster", "TV4 Play", "C More", "Rakuten TV", "MUBI", "YouTube",
    "Crunchyroll", "DVD/Blu-ray", "Anden"
)

/**
 * Includes aliases not in ShowPlatforms, such as "Disney Plus" and "HBO".
 */
private val ShowPlatformColors = mapOf(
    "Netflix" to "#e50914", "Disney+" to "#113ccf", "Disney Plus" to "#113ccf",
    "HBO Max" to "#991eeb", "Max" to "#991eeb", "DRTV" to "#e5262e", "TV3 Play" to "#e6007e",
    "Pluto TV" to "#ffcc00", "Prime Video" to "#00a8e1", "Discovery+" to "#00b4e6",
    "SF Anytime" to "#e4002b", "Blockbuster" to "#0047ba", "TV4 Play" to "#ff6600",
    "C More" to "#ff0000", "Rakuten TV" to "#bf0000", "MUBI" to "#0c1b33", "HBO" to "#991eeb",
    "Amazon Prime Video" to "#00a8e1", "TV 2 Play" to "#c5442d", "Viaplay" to "#ee3124",
    "YouTube" to "#ff0000", "Apple TV+" to "#aeb4c0", "Paramount+" to "#0064ff",
    "Crunchyroll" to "#f47521", "DVD/Blu-ray" to "#64748b", "Anden" to "#6b7280"
)

private val ShowWeekdays = mapOf(
    "søndag" to 0,
    "mandag" to 1,
    "tirsdag" to 2,
    "onsdag" to 3,
    "torsdag" to 4,
    "fredag" to 5,
    "lørdag" to 6
)

private val ShowDayChoices = listOf(
    "Mandag",
    "Tirsdag",
    "Onsdag",
    "Torsdag",
    "Fredag",
    "Lørdag",
    "Søndag"
)

/**
 * Null, blank or unknown platforms fall back to slate grey.
 */
internal fun showPlatformColor(platform: String?): Color =
    parseColor(ShowPlatformColors[platform?.trim().orEmpty()], Color(0xFF64748B))

internal fun showStatusLabel(status: String?): String = when (status) {
    "done" -> "Færdig"
    "onhold", "paused" -> "På pause"
    else -> "Ser"
}

private fun showWeekdayIndex(newDay: String?): Int? =
    newDay?.trim()?.lowercase()?.let { ShowWeekdays[it] }

private fun showLatestAirDate(show: Show, today: LocalDate): LocalDate? {
    if (show.type == "film") return null
    // An explicit newDate takes precedence over newDay. A future date yields null here, with no
    // weekday fallback.
    Dates.parse(show.newDate)?.let { date ->
        return date.takeUnless { it.isAfter(today) }
    }
    val targetDay = showWeekdayIndex(show.newDay) ?: return null
    val todayDay = Dates.weekdayIndex(today)
    // Days since the most recent target weekday, counting today as 0; e.g. today Wednesday (3),
    // target Monday (1) gives (3 − 1 + 7) % 7 = 2. This assumes Dates.weekdayIndex uses the same
    // Sunday = 0 numbering as ShowWeekdays.
    val daysBack = (todayDay - targetDay + 7) % 7
    return today.minusDays(daysBack.toLong())
}

private fun showPendingAirDates(show: Show, today: LocalDate): List<LocalDate> {
    if (show.type == "film" || show.status != "watching") return emptyList()
    val latest = showLatestAirDate(show, today) ?: return emptyList()
    val lastAcked = Dates.parse(show.lastAcked)
    // Acknowledged on or after the latest air date means nothing is pending.
    if (lastAcked != null && !lastAcked.isBefore(latest)) return emptyList()
    // Only a recurring weekday with a known lastAcked can have several missed episodes. Every
    // other case reports just the latest date.
    if (show.newDate != null || showWeekdayIndex(show.newDay) == null || lastAcked == null) {
        return listOf(latest)
    }

    val out = ArrayList<LocalDate>()
    var cursor: LocalDate? = latest
    var safety = 0
    // Walks back one week at a time while still after lastAcked, inserting at the front so dates
    // stay oldest first. The loop is capped at 520 weeks.
    while (cursor != null && cursor.isAfter(lastAcked) && safety < 520) {
        out.add(0, cursor)
        cursor = cursor.minusWeeks(1)
        safety++
    }
    return out
}

private fun nextAirText(show: Show, today: LocalDate): String {
    val pending = showPendingAirDates(show, today)
    if (pending.size >= 2) return "Mangler at se ${pending.size} afsnit"
    if (pending.size == 1) return "Nyt afsnit: ${Dates.format(pending.first())}"

    // Nothing is pending, so an upcoming date or weekday is shown instead.
    Dates.parse(show.newDate)?.let { return "Nyt afsnit: ${Dates.format(it)}" }
    if (!show.newDay.isNullOrBlank()) return "Nyt afsnit: ${show.newDay}"
    return ""
}

private fun memberFilterPass(show: Show, selected: Set<Int>): Boolean {
    if (selected.isEmpty()) return true
    val ids = show.memberIds.orEmpty()
    // With one member selected, the show must belong to that member alone. With several selected,
    // all must be members, and extra members are allowed.
    return if (selected.size == 1) {
        ids.size == 1 && ids.first() == selected.first()
    } else {
        selected.all { it in ids }
    }
}

/**
 * Any other tab shows every status.
 */
private fun statusMatches(status: String?, tab: String): Boolean = when (tab) {
    "watching" -> status == "watching"
    "done" -> status == "done"
    "onhold" -> status == "onhold" || status == "paused"
    else -> true
}

@Composable
private fun showStatusPill(status: String?) {
    val bg = when (status) {
        "done" -> MaterialTheme.colorScheme.surfaceVariant
        "onhold", "paused" -> MaterialTheme.colorScheme.tertiary.copy(alpha = 0.16f)
        else -> MaterialTheme.colorScheme.secondaryContainer
    }
    val fg = when (status) {
        "done" -> MaterialTheme.colorScheme.onSurfaceVariant
        "onhold", "paused" -> MaterialTheme.colorScheme.onSurface
        else -> MaterialTheme.colorScheme.onSecondaryContainer
    }
    Text(
        showStatusLabel(status),
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(bg)
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = fg,
        style = MaterialTheme.typography.labelSmall
    )
}
