/*
 * Draws one day of the calendar: a header with the weekday name and day number, then that day's
 * events or a placeholder. The caller owns the selected date, mode and viewed event as
 * MutableState and passes them in, so the writes made here through the delegates change the
 * caller's screen. Tapping the header stores the date and switches mode to "day". Tapping an event
 * stores the date and sets the viewed event.
 */
package dk.welrodor.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import dk.welrodor.app.data.UiState
import dk.welrodor.app.util.Dates

import java.time.LocalDate

@Composable
internal fun DayCard(
    date: LocalDate, events: List<Event>, stateDelegate: State<UiState>,
    selectedDelegate: MutableState<LocalDate>,
    modeDelegate: MutableState<String>,
    viewingDelegate: MutableState<Event?>,
) {
    // Reading through the delegate means this card recomposes when UiState changes. Here it is
    // only handed on to EventCard.
    val state by stateDelegate
    var selected by selectedDelegate
    var mode by modeDelegate
    var viewing by viewingDelegate
    Column(Modifier.padding(12.dp)) {
        // Tapping the day header opens the day view for that date.
        Column(
            Modifier
                .fillMaxWidth()
                .clickable { selected = date; mode = "day" }
                .padding(vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // weekdayIndex picks the entry in dayNames, and its first character is uppercased for
            // display.
            Text(
                Dates.dayNames[Dates.weekdayIndex(date)].replaceFirstChar { it.uppercase() },
                style = MaterialTheme.typography.labelMedium,
                color = if (date == Dates.today()) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                "${date.dayOfMonth}.",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = if (date == Dates.today()) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.onSurface,
            )
        }
        // With no events, a short placeholder text shows instead of an empty column.
        if (events.isEmpty()) {
            Text("Ingen aftaler", style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 6.dp))
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Tapping an event sets both selected and viewing but leaves mode unchanged, so
                // the current view stays.
                events.forEach { e -> EventCard(e, state, {
                    selected = date; viewing = e }) }
            }
        }
    }
}
