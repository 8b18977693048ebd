package dk.welrodor.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import dk.welrodor.app.data.Event
import dk.welrodor.app.data.Schedule
import dk.welrodor.app.data.Todo
import dk.welrodor.app.data.UiState
import dk.welrodor.app.ui.categoryColor
import dk.welrodor.app.ui.parseColor
import dk.welrodor.app.util.Dates

import java.time.LocalDate
import java.util.Locale

/** Indholdet af en dags kort: dato, aktiviteter og opgaver. */
@Composable
internal fun ColumnScope.ScheduleDayBody(
    date: LocalDate,
    entries: List<Schedule>,
    events: List<Event>,
    todos: List<Todo>,
    selectedDayState: MutableState<LocalDate>,
    viewModeState: MutableState<String>,
    scheduleMode: String,
    uiState: State<UiState>,
    viewingState: MutableState<Schedule?>,
    onOpenTodoPage: (Int) -> Unit,
) {
    // These delegates read and write the caller's MutableState objects directly, so assigning
    // selectedDay, viewMode or viewing here updates state owned by the parent and triggers its
    // recomposition.
    var selectedDay by selectedDayState
    var viewMode by viewModeState
    var viewing by viewingState
    Column(Modifier.padding(12.dp)) {
        // Dato øverst. Tryk på datoen åbner dagsvisningen.
        Column(
            Modifier.fillMaxWidth().clickable { selectedDay = date; viewMode = "day" }.padding(vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Dates.weekdayIndex picks the entry in Dates.dayNames, and only its first character
            // is uppercased with Locale.ROOT, so the casing does not depend on the device locale.
            val wd = Dates.dayNames[Dates.weekdayIndex(date)].replaceFirstChar { it.uppercase(Locale.ROOT) }
            // Both header texts compare against Dates.today() on each recomposition and switch to
            // the primary colour only for today's card.
            Text(wd, style = MaterialTheme.typography.labelMedium,
                color = if (date == Dates.today()) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
            Text(
                "${date.dayOfMonth}.",
                style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold,
                color = if (date == Dates.today()) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            )
        }

        if (entries.isEmpty() && events.isEmpty() && todos.isEmpty()) {
            Text(
                "Ingen aktiviteter",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 6.dp),
            )
        } else {
            // Planlagte (Schedule) og aktiviteter (Event) blandes og
            // sorteres kronologisk (de uden tid bagerst).
            val items = (entries.map { (it.time ?: "99:99") to it } +
                events.map { (it.time ?: "99:99") to it }).sortedBy { it.first }
            // Each entry is keyed by its time string, with "99:99" standing in for a missing time,
            // and items are sorted by that string. Zero-padded times compare correctly: "08:30" <
            // "14:00" < "99:99", so untimed items end up last. sortedBy is stable, so equal keys
            // keep schedules ahead of events in their original order.
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The key is discarded after sorting; the when covers only Schedule and Event
                // because items is built from those two lists alone.
                items.forEach { (_, item) ->
                    when (item) {
                        is Schedule -> ScheduleRow(
                            item,
                            uiState.value.member(item.memberId),
                            parseColor(item.color, MaterialTheme.colorScheme.primary),
                            { viewing = item }, scheduleMode,
                        )
                        is Event -> {
                            // Metadata: tidsrum og navnene på de deltagende medlemmer.
                            val members = item.memberIds.orEmpty().mapNotNull { uiState.value.member(it) }
                            // Member ids that UiState cannot resolve are dropped by mapNotNull.
                            // listOfNotNull removes a null time label and, via ifBlank, an empty
                            // name list, so the result can be "label · A, B", just "label", or an
                            // empty string.
                            val meta = listOfNotNull(
                                Dates.timeLabel(item.time, item.endTime),
                                members.joinToString(", ") { it.name }.ifBlank { null },
                            ).joinToString(" · ")
                            // Falls back to the theme's secondary colour when the event's category
                            // has no colour in UiState.
                            ScheduleEventRow(
                                title = item.title,
                                meta = meta,
                                leadingColor = uiState.value.categoryColor(item.category)
                                    ?: MaterialTheme.colorScheme.secondary,
                                members = members,
                                leadingIcon = item.icon,
                                scheduleType = scheduleMode,
                            )
                        }
                    }
                }
            }
            // Dagens opgaver (kun ikon + titel). Hele rækken klikkes for at
            // åbne Opgaver-siden.
            todos.forEach { t ->
                val pageId = t.pageId ?: uiState.value.pages.firstOrNull { it.type == "todos" }?.id
                Row(Modifier.fillMaxWidth()
                    .clickable(enabled = pageId != null) { pageId?.let { onOpenTodoPage(it) } }
                    .padding(horizontal = 4.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("✓", color = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.width(6.dp))
                    Text(
                        t.title,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.weight(1f),
                    )
                    // The chevron is shown under the same condition that enables the click.
                    if (pageId != null) {
                        Icon(Icons.Filled.ChevronRight, contentDescription = "Åbn opgaver",
                            tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
}
