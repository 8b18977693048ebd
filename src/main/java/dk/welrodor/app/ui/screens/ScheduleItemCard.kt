/*
 * Wraps one day's schedule content in a full-width Material 3 card and passes every argument
 * unchanged to ScheduleDayBody, which renders that content.
 */
package dk.welrodor.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dk.welrodor.app.data.Event
import dk.welrodor.app.data.Schedule
import dk.welrodor.app.data.Todo
import dk.welrodor.app.data.UiState

import java.time.LocalDate

/**
 * The MutableState parameters are handed on as holders and never read here, so writes made further
 * down reach the state's owner.
 */
@Composable
fun ScheduleItemCard(date: LocalDate, entries: List<Schedule>, events: List<Event>, todos: List<Todo>, selectedDay: MutableState<LocalDate>, viewMode: MutableState<String>, scheduleMode: String, state: State<UiState>, viewing: MutableState<Schedule?>, onOpenTodoPage: (Int) -> Unit) {
    // Leaves a 10 dp gap below each card, and the surface color sets the card background.
    Card(modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
                // Arguments keep the order they arrived in; the card itself only adds framing.
                ScheduleDayBody(date, entries, events, todos, selectedDay, viewMode, scheduleMode, state, viewing, onOpenTodoPage)
            }
}
