/*
 * Renders a list of events as rows inside a vertically padded column, or a single placeholder line
 * when the list is empty. Clicking a row writes that event into the shared MutableState
 * viewingDelegate, and anything that reads that state recomposes.
 */
package dk.welrodor.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dk.welrodor.app.data.Event
import dk.welrodor.app.data.UiState

// Today's events inside the card; clicking a row opens it for viewing.
internal class EventsColumn(
    private val events: List<Event>,
    private val stateDelegate: State<UiState>,
    private val viewingDelegate: MutableState<Event?>
) {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(modifier = Modifier.padding(vertical = 6.dp)) {
            // When the list is empty, only the muted placeholder text is shown and no rows are
            // emitted.
            if (events.isEmpty()) {
                Text(
                    text = "Ingen aftaler i dag.",
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            } else {
                for (event in events) {
                    // Reading stateDelegate.value inside the composable subscribes it to UiState
                    // changes, so the rows recompose when that state changes.
                    val state = stateDelegate.value
                    EventRow(event, state, { viewingDelegate.value = event })
                }
            }
        }
    }
}
