/*
 * Lays out upcoming events, each paired with its date, as rows in a vertically padded column.
 * Unlike EventsColumn, it shows nothing at all when the list is empty. Clicking a row stores that
 * event in viewingDelegate.
 */
package dk.welrodor.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dk.welrodor.app.data.Event
import dk.welrodor.app.data.UiState

import java.time.LocalDate

// Upcoming events with their dates; clicking a row opens it for viewing.
internal class UpcomingColumn(
    private val upcoming: List<Pair<LocalDate, Event>>,
    private val stateDelegate: State<UiState>,
    private val viewingDelegate: MutableState<Event?>
) {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(modifier = Modifier.padding(vertical = 6.dp)) {
            // Each pair is destructured into its date and event, and rows follow the order of the
            // list the caller supplied.
            for ((date, event) in upcoming) {
                val state = stateDelegate.value
                UpcomingRow(date, event, state, { viewingDelegate.value = event })
            }
        }
    }
}
